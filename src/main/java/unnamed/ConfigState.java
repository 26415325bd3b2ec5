package unnamed;

import com.tencent.kqq2006.AppContext;

/**
 * Server-configured action descriptors, as in the preset tables and pushed notices:
 * SUBJECT=&DESC=&RESPCONDITION=AUTO|MANUAL|SEMIAUTO&RESPDESC=&RESPCONTENTTYPES=&RESPDEST=&RESPCONTENTS=
 * RESPCONTENTTYPES TMTWAPI = open the page RESPDEST, LOCAL = open the local screen number RESPDEST (or the page
 * RESPCONTENTS), HTTP = fetch RESPDEST into a service thread, anything else = an SMS order (Billing).
 */
public final class ConfigState {

    /** classify(): SMS order or plain text, kept as a kind-10 message. */
    private static final int TYPE_SMS = 0;
    /** classify(): acted upon at once. */
    private static final int TYPE_LOCAL = 1;
    /** classify(): a page, kept as a kind-11 message. */
    private static final int TYPE_PAGE = 2;
    /** classify(): a page fetched in the background. */
    private static final int TYPE_FETCH = 3;

    private static boolean isDescriptor(String text) {
        return text != null && text.indexOf("RESPCONTENTTYPES=") != -1;
    }

    private static String param(String name, String text) {
        return TextUtil.urlDecode(TextUtil.getQueryParam(name, text));
    }

    public static int classify(String text) {
        if (!isDescriptor(text)) {
            return TYPE_SMS;
        }
        String type = TextUtil.getQueryParam("RESPCONTENTTYPES", text).toUpperCase();
        if (type.equals("TMTWAPI") || type.equals("WAP")) {
            return TYPE_PAGE;
        }
        if (type.equals("LOCAL")) {
            return TYPE_LOCAL;
        }
        if (type.equals("HTTP")) {
            return TYPE_FETCH;
        }
        return TYPE_SMS;
    }

    /** The readable text of a descriptor (DESC, else SUBJECT); other texts unchanged. */
    public static String decodeText(String text) {
        if (!isDescriptor(text)) {
            return text;
        }
        String desc = param("DESC", text);
        return desc.length() > 0 ? desc : param("SUBJECT", text);
    }

    /** The target of a descriptor with the user's number put in for ||QQNO||. */
    private static String target(String text) {
        String url = isDescriptor(text) ? param("RESPDEST", text) : text;
        if (url.indexOf("||QQNO||") != -1) {
            url = TextUtil.replaceAll(url, "||QQNO||", String.valueOf(AppEngine.getUserId()));
        }
        return url;
    }

    public static void openPage(String text) {
        String url = target(text);
        if (url.length() > 0 && AppContext.engine != null) {
            AppContext.engine.openUrl(url);
        }
    }

    /** Carries out a LOCAL descriptor: its page (RESPCONTENTS) if it has one, else local screen RESPDEST. */
    public static void apply(String text) {
        if (AppContext.engine == null) {
            return;
        }
        String page = param("RESPCONTENTS", text);
        if (page.startsWith("http://")) {
            openPage(page);
            return;
        }
        try {
            // local screens count from 1 (1 = QQ), pages from 0: after login page 0 brings up the buddy list
            AppContext.engine.showPage(Integer.parseInt(param("RESPDEST", text).trim()) - 1);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /** The SMS order of a descriptor, null if it is none. */
    public static Billing findBilling(String text) {
        if (!isDescriptor(text) || classify(text) != TYPE_SMS || param("RESPDEST", text).length() == 0) {
            return null;
        }
        Billing billing = new Billing();
        billing.parse(text);
        return billing;
    }

    /** A service contact whose link is the page to fetch for a HTTP descriptor. */
    public static Contact lookupContact(String text) {
        String url = target(text);
        if (!isDescriptor(text) || url.length() == 0) {
            return null;
        }
        return new Contact(0L, param("SUBJECT", text), url, (short) -1, -1, true, null);
    }

    /** Action of a table entry chosen by the user (grid cell, ticker, banner, service entry). */
    public static void showText(String text) {
        if (text == null || text.length() == 0) {
            return;
        }
        switch (classify(text)) {
            case TYPE_LOCAL:
                apply(text);
                return;
            case TYPE_PAGE:
            case TYPE_FETCH:
                openPage(text);
                return;
            default:
                Billing billing = findBilling(text);
                if (billing != null) {
                    billing.start("", text, false);
                } else if (AppContext.engine != null) {
                    AppContext.engine.showText(decodeText(text));
                }
        }
    }

    /** A notice that came with a login reply: a descriptor in it is carried out, plain text was shown already. */
    public static void save(String text) {
        if (isDescriptor(text)) {
            showText(text);
        }
    }
}
