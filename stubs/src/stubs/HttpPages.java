// Part of the stand-in for QQ's HTTP servers (see HttpServer): the WML 1.1 pages of the WAP portal the client's
// browser opens (portal, search, mail, Qzone, help, about, register, the web buddy pages of WapPageScreen and
// its KqqWap_Act redirects) and the query-string answers of the Qzone compose screen (categories, blog post,
// photo upload). Pages are built from the request and the data files; what users post stays in memory.
package stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class HttpPages {

    /** A blog post or a mail kept in memory. */
    static final class Post {
        int id;
        long owner;
        String from = "";
        String to = "";
        String category = "";
        String title = "";
        String body = "";
        long time = System.currentTimeMillis();
    }

    /** What this server knows of an account of the IM stand-in's data file (or one registered here). */
    static final class Account {
        long uin;
        String password = "";
        String nickname = "";
        String signature = "";
        int face;
        final Map<String, List<Long>> groups = new LinkedHashMap<String, List<Long>>();
    }

    private final HttpServer server;
    private final List<Post> blogs = new ArrayList<Post>();
    private final List<Post> sentMails = new ArrayList<Post>();
    private final List<byte[]> photos = new ArrayList<byte[]>();
    private final List<Long> photoOwners = new ArrayList<Long>();
    private final Map<Long, Account> registered = new TreeMap<Long, Account>();

    HttpPages(HttpServer server) {
        this.server = server;
    }

    HttpServer.Resp route(HttpServer.Req r) throws IOException {
        String p = r.path;
        if (p.equals("/search")) {
            return search(r);
        }
        if (p.equals("/mail")) {
            return mail(r);
        }
        if (p.equals("/mail/send")) {
            return sendMail(r);
        }
        if (p.equals("/qzone") || p.equals("/qzone/space")) {
            return space(r);
        }
        if (p.equals("/qzone/blog")) {
            return blogList(r);
        }
        if (p.equals("/qzone/album") || p.equals("/qzone/pick")) {
            return album(r);
        }
        if (p.equals("/qzone/cats")) {
            return categories(r);
        }
        if (p.equals("/qzone/post")) {
            return post(r);
        }
        if (p.equals("/qzone/view")) {
            return view(r);
        }
        if (p.equals("/qzone/upload")) {
            return upload(r);
        }
        if (p.startsWith("/qzone/photo/")) {
            return photo(r);
        }
        if (p.startsWith("/qqphoto/")) {
            return userPicture(r);
        }
        if (p.equals("/wap/portal")) {
            return portal(r);
        }
        if (p.equals("/wap/login")) {
            return webLogin(r);
        }
        if (p.equals("/wap/act")) {
            // a link of a page that asks the client to act: handed over as a redirect (WapPageScreen reads it)
            return HttpServer.Resp.redirect(r.base + "/wap/done?" + r.query);
        }
        if (p.equals("/wap/done")) {
            return done(r);
        }
        if (p.equals("/wap/self")) {
            return self(r);
        }
        if (p.equals("/wap/user")) {
            return user(r);
        }
        if (p.equals("/wap/msgs")) {
            return messages(r);
        }
        if (p.equals("/wap/buddies")) {
            return buddies(r);
        }
        if (p.equals("/wap/block") || p.equals("/wap/options") || p.equals("/wap/import") || p.equals("/wap/reload")) {
            return buddyAction(r);
        }
        if (p.equals("/wap/code")) {
            return code(r);
        }
        if (p.equals("/wap/register")) {
            return register(r);
        }
        if (p.equals("/wap/help") || p.equals("/wap/about")) {
            return help(r);
        }
        if (p.equals("/wap/bookmarks")) {
            return bookmarks(r);
        }
        if (p.equals("/wap/download")) {
            return download(r);
        }
        return HttpServer.Resp.status(404, "not found: " + p);
    }

    // ---------------------------------------------------------------- helpers

    static String esc(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&':
                    b.append("&amp;");
                    break;
                case '<':
                    b.append("&lt;");
                    break;
                case '>':
                    b.append("&gt;");
                    break;
                case '"':
                    b.append("&quot;");
                    break;
                case '\'':
                    b.append("&apos;");
                    break;
                case '$':
                    b.append("$$");
                    break;
                default:
                    b.append(c);
            }
        }
        return b.toString();
    }

    static HttpServer.Resp page(String title, String body) {
        return HttpServer.Resp.wml("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" \"http://www.wapforum.org/DTD/wml_1.1.xml\">"
                + "<wml><card id=\"main\" title=\"" + esc(title) + "\"><p>" + body + "</p></card></wml>");
    }

    static String a(String href, String text) {
        return "<a href=\"" + esc(href) + "\">" + esc(text) + "</a><br/>";
    }

    /** A form posted to `href`: fields {label, name, value}, then a submit link. */
    static String form(String href, String[][] fields, String submit) {
        StringBuilder b = new StringBuilder();
        StringBuilder post = new StringBuilder();
        for (String[] f : fields) {
            if (f[0] != null) {
                b.append(esc(f[0])).append(":<input name=\"").append(f[1]).append("\" value=\"").append(esc(f[2]))
                        .append("\"/><br/>");
                post.append("<postfield name=\"").append(f[1]).append("\" value=\"$(").append(f[1]).append(")\"/>");
            } else {
                post.append("<postfield name=\"").append(f[1]).append("\" value=\"").append(esc(f[2])).append("\"/>");
            }
        }
        b.append("<anchor>").append(esc(submit)).append("<go href=\"").append(esc(href)).append("\" method=\"post\">")
                .append(post).append("</go></anchor><br/>");
        return b.toString();
    }

    /** The user a request is for: B_UID, uin, or the owner of its sid; -1 if none. */
    long who(HttpServer.Req r) {
        long uin = r.getLong("B_UID");
        if (uin <= 0) {
            uin = r.getLong("uin");
        }
        if (uin <= 0) {
            Long owner = owner(r.get("sid"));
            uin = owner != null ? owner.longValue() : -1;
        }
        return uin > 0 ? uin : -1;
    }

    /** A new sid of `uin`: its number and a check by its password (as ImServer.mailTicket), so that a restarted
     *  server still knows whose it is. */
    String newSid(long uin) throws IOException {
        Account acc = accounts().get(Long.valueOf(uin));
        String sid = ImServer.mailTicket(uin, uin + "x" + Long.toHexString(Double.doubleToLongBits(Math.random())), acc == null ? "" : acc.password);
        server.sids.put(sid, Long.valueOf(uin));
        return sid;
    }

    /** The user of a sid: the one this server gave it to, or the one its number and check name; else null. */
    Long owner(String sid) {
        Long uin = server.sids.get(sid);
        int x = sid.indexOf('x');
        int dash = sid.lastIndexOf('-');
        if (uin == null && x > 0 && dash > x && sid.substring(0, x).matches("[0-9]+")) {   // given before a restart
            try {
                Account acc = accounts().get(Long.valueOf(sid.substring(0, x)));
                if (acc != null && sid.equals(ImServer.mailTicket(acc.uin, sid.substring(0, dash), acc.password))) {
                    uin = Long.valueOf(acc.uin);
                }
            } catch (IOException e) {
                return null;
            }
        }
        return uin;
    }

    /** `path` with the identity of the request (uin or sid) so the next page knows the user too. */
    String link(HttpServer.Req r, String path) {
        long uin = who(r);
        String sep = path.indexOf('?') < 0 ? "?" : "&";
        if (r.get("sid").length() > 0) {
            return r.base + path + sep + "sid=" + HttpServer.encode(r.get("sid"));
        }
        return uin > 0 ? r.base + path + sep + "uin=" + uin : r.base + path;
    }

    String home(HttpServer.Req r) {
        return a(link(r, "/wap/portal"), "返回门户首页");
    }

    static String time(long t) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(t));
    }

    /** Accounts of the IM stand-in's data file ("account <uin>" blocks) and those registered here. */
    Map<Long, Account> accounts() throws IOException {
        Map<Long, Account> all = new TreeMap<Long, Account>();
        File f = server.imData;
        if (f.isFile()) {
            Account acc = null;
            for (String line : new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).split("\r?\n")) {
                int hash = line.indexOf('#');
                line = (hash >= 0 ? line.substring(0, hash) : line).trim();
                int eq = line.indexOf('=');
                if (eq < 0) {
                    String[] w = line.split("\\s+");
                    acc = null;
                    if (w.length == 2 && w[0].equals("account")) {
                        acc = new Account();
                        acc.uin = Long.parseLong(w[1]);
                        all.put(Long.valueOf(acc.uin), acc);
                    }
                    continue;
                }
                if (acc == null) {
                    continue;
                }
                String key = line.substring(0, eq).trim();
                String value = line.substring(eq + 1).trim();
                if (key.equals("password")) {
                    acc.password = value;
                } else if (key.equals("nickname")) {
                    acc.nickname = value;
                } else if (key.equals("signature")) {
                    acc.signature = value;
                } else if (key.equals("face")) {
                    acc.face = Integer.parseInt(value);
                } else if (key.startsWith("buddygroup")) {
                    List<Long> members = new ArrayList<Long>();
                    for (String n : value.split("[,\\s]+")) {
                        if (n.length() > 0) {
                            members.add(Long.valueOf(n));
                        }
                    }
                    acc.groups.put(key.substring("buddygroup".length()).trim(), members);
                }
            }
        }
        synchronized (registered) {
            all.putAll(registered);
        }
        return all;
    }

    String nick(long uin) throws IOException {
        Account a = accounts().get(Long.valueOf(uin));
        return a != null && a.nickname.length() > 0 ? a.nickname : String.valueOf(uin);
    }

    // ---------------------------------------------------------------- portal and search (keys 0, 25, grid)

    /** portal.txt: "channel<TAB>name" lines name the channels, "channel<TAB>title<TAB>url" lines are links. */
    private HttpServer.Resp portal(HttpServer.Req r) throws IOException {
        String c = r.get("c");
        Map<String, String> channels = new LinkedHashMap<String, String>();
        StringBuilder links = new StringBuilder();
        for (String line : server.dataLines("portal.txt")) {
            String[] f = line.split("\t");
            if (f.length == 2) {
                channels.put(f[0], f[1]);
            } else if (f.length >= 3 && f[0].equals(c)) {
                links.append(a(server.expand(f[2], r), f[1]));
            }
        }
        if (c.length() > 0 && !channels.containsKey(c)) {
            return page("门户", "没有频道 " + esc(c) + "<br/>" + home(r));
        }
        StringBuilder b = new StringBuilder();
        if (c.length() == 0) {
            b.append(form(r.base + "/search", new String[][] {{"搜索", "key", ""}}, "搜索"));
            for (Map.Entry<String, String> e : channels.entrySet()) {
                b.append(a(link(r, "/wap/portal?c=" + HttpServer.encode(e.getKey())), e.getValue()));
            }
            long uin = who(r);
            if (uin > 0) {
                b.append(a(link(r, "/mail"), "我的邮箱")).append(a(link(r, "/qzone"), "我的空间"));
            }
            return page("门户首页", b.toString());
        }
        b.append(links).append(home(r));
        return page(channels.get(c), b.toString());
    }

    /** key=<words>: the portal links, blog posts and help topics whose title or text holds the words. */
    private HttpServer.Resp search(HttpServer.Req r) throws IOException {
        String key = r.get("key").trim();
        StringBuilder b = new StringBuilder();
        b.append(form(r.base + "/search", new String[][] {{"搜索", "key", key}}, "搜索"));
        // the last keyword is kept in a cookie and shown back (the browser's cookie store)
        int at = r.cookie.indexOf("lastkey=");
        if (at >= 0) {
            String last = r.cookie.substring(at + 8).split(";")[0];
            b.append("上次搜索: ").append(esc(java.net.URLDecoder.decode(last, "UTF-8"))).append("<br/>");
        }
        if (key.length() == 0) {
            return page("搜索", b.toString());
        }
        String k = key.toLowerCase();
        List<String> hits = new ArrayList<String>();
        for (String line : server.dataLines("portal.txt")) {
            String[] f = line.split("\t");
            if (f.length >= 3 && f[1].toLowerCase().contains(k)) {
                hits.add(a(server.expand(f[2], r), f[1]));
            }
        }
        synchronized (blogs) {
            for (Post p : blogs) {
                if (p.title.toLowerCase().contains(k) || p.body.toLowerCase().contains(k)) {
                    hits.add(a(link(r, "/qzone/view?bId=" + p.id), p.title + " (" + p.owner + ")"));
                }
            }
        }
        for (Map.Entry<String, String[]> e : helpTopics().entrySet()) {
            if (e.getValue()[0].toLowerCase().contains(k) || e.getValue()[1].toLowerCase().contains(k)) {
                hits.add(a(link(r, "/wap/help?topic=" + e.getKey()), e.getValue()[0]));
            }
        }
        b.append("搜索“").append(esc(key)).append("”找到 ").append(hits.size()).append(" 条结果<br/>");
        for (String h : hits) {
            b.append(h);
        }
        b.append(home(r));
        HttpServer.Resp resp = page("搜索: " + key, b.toString());
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss 'GMT'", java.util.Locale.US);
        f.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        resp.setCookie = "lastkey=" + HttpServer.encode(key) + "; expires=" + f.format(new Date(System.currentTimeMillis() + 365L * 86400000L)) + "; path=/";
        return resp;
    }

    // ---------------------------------------------------------------- mail (keys 20, 24, 34)

    /** mail.txt: "id<TAB>to uin or *<TAB>from<TAB>subject<TAB>body" plus the mails sent through this server. */
    private List<Post> mails(long uin) throws IOException {
        List<Post> out = new ArrayList<Post>();
        for (String line : server.dataLines("mail.txt")) {
            String[] f = line.split("\t");
            if (f.length >= 5 && (f[1].equals("*") || f[1].equals(String.valueOf(uin)))) {
                Post m = new Post();
                m.id = Integer.parseInt(f[0].trim());
                m.to = f[1];
                m.from = f[2];
                m.title = f[3];
                m.body = f[4];
                out.add(m);
            }
        }
        synchronized (sentMails) {
            for (Post m : sentMails) {
                if (m.to.equals(uin + "@qq.com")) {
                    out.add(m);
                }
            }
        }
        Collections.reverse(out);
        return out;
    }

    /**
     * who(r), or the user a new-mail notice went to when the request carries that notice's mail id
     * (ImServer.mailTicket): the request's sid is then that user's.
     */
    long knownUser(HttpServer.Req r) throws IOException {
        long uin = who(r);
        if (uin > 0) {
            return uin;
        }
        Account acc;
        Long owner = owner(r.get("sid"));
        String id = r.get("mailId").trim();
        for (String line : server.dataLines("mail.txt")) {
            String[] f = line.split("\t");
            acc = f.length >= 5 && f[1].trim().matches("[0-9]+") ? accounts().get(Long.valueOf(f[1].trim())) : null;
            if (acc != null && id.equals(ImServer.mailTicket(acc.uin, f[0].trim(), acc.password))) {
                if (owner == null) {   // no sid of this server yet: the pages' links get one of their own
                    r.params.put("sid", newSid(acc.uin));
                }
                server.sids.put(r.get("sid"), Long.valueOf(acc.uin));
                server.say("SID " + r.get("sid") + " is " + acc.uin + "'s (new-mail link)");
                return acc.uin;
            }
        }
        return -1;
    }

    private HttpServer.Resp mail(HttpServer.Req r) throws IOException {
        long uin = knownUser(r);
        if (r.get("sb").equals("1")) {
            return page("写邮件", form(link(r, "/mail/send"), new String[][] {
                {"收件人", "to", r.get("to")}, {"主题", "subject", ""}, {"内容", "body", ""}}, "发送") + home(r));
        }
        if (uin <= 0) {
            return page("QQ邮箱", "请先登录手机QQ再查看邮箱。<br/>" + home(r));
        }
        List<Post> box = mails(uin);
        if (r.get("mailId").length() > 0) {
            for (Post m : box) {
                if (String.valueOf(m.id).equals(r.get("mailId").trim().split("-")[0])) {
                    String from = m.from;
                    return page(m.title, "发件人: " + esc(m.from) + "<br/>主题: " + esc(m.title) + "<br/>"
                            + esc(m.body).replace("\\n", "<br/>") + "<br/>"
                            + a(link(r, "/mail?sb=1&to=" + HttpServer.encode(from)), "回复")
                            + a(link(r, "/mail"), "收件箱"));
                }
            }
            return page("QQ邮箱", "没有这封邮件 (mailId=" + esc(r.get("mailId")) + ")<br/>" + a(link(r, "/mail"), "收件箱"));
        }
        StringBuilder b = new StringBuilder();
        b.append(esc(nick(uin))).append(" 的收件箱, ").append(box.size()).append(" 封邮件<br/>");
        for (Post m : box) {
            b.append(a(link(r, "/mail?mailId=" + m.id + "&foldId=1"), m.title + " - " + m.from));
        }
        b.append(a(link(r, "/mail?sb=1&to="), "写邮件")).append(home(r));
        return page("QQ邮箱", b.toString());
    }

    private HttpServer.Resp sendMail(HttpServer.Req r) throws IOException {
        long uin = who(r);
        String to = r.get("to").trim();
        if (to.matches("[0-9]+")) {
            to = to + "@qq.com";
        }
        if (!to.matches("[^@\\s]+@[^@\\s]+")) {
            return page("写邮件", "收件人地址不对: " + esc(to) + "<br/>" + a(link(r, "/mail?sb=1&to="), "重写"));
        }
        Post m = new Post();
        m.from = uin > 0 ? uin + "@qq.com" : "guest@qq.com";
        m.to = to;
        m.title = r.get("subject").length() > 0 ? r.get("subject") : "(无主题)";
        m.body = r.get("body");
        synchronized (sentMails) {
            m.id = 1000 + sentMails.size();
            sentMails.add(m);
        }
        server.say("MAIL from " + m.from + " to " + m.to + ": " + m.title);
        return page("已发送", "邮件“" + esc(m.title) + "”已发送给 " + esc(to) + "。<br/>" + a(link(r, "/mail"), "收件箱"));
    }

    // ---------------------------------------------------------------- Qzone (keys 9-16, 21)

    private HttpServer.Resp space(HttpServer.Req r) throws IOException {
        long uin = who(r);
        if (uin <= 0) {
            return page("QQ空间", "请先登录手机QQ。<br/>" + home(r));
        }
        List<Post> mine = blogsOf(uin);
        StringBuilder b = new StringBuilder();
        b.append("<img src=\"").append(esc(r.base + "/qqphoto/" + uin + "/10/00/")).append("\" alt=\"照片\"/><br/>");
        b.append(esc(nick(uin))).append(" 的空间<br/>");
        b.append("日志 ").append(mine.size()).append(" 篇, 照片 ").append(photosOf(uin).size()).append(" 张<br/>");
        for (int i = mine.size() - 1; i >= 0 && i >= mine.size() - 5; i--) {
            b.append(a(link(r, "/qzone/view?bId=" + mine.get(i).id), mine.get(i).title));
        }
        b.append(a(link(r, "/qzone/blog"), "全部日志")).append(a(link(r, "/qzone/album"), "相册")).append(home(r));
        return page("QQ空间", b.toString());
    }

    private HttpServer.Resp blogList(HttpServer.Req r) throws IOException {
        long uin = who(r);
        List<Post> mine = blogsOf(uin);
        StringBuilder b = new StringBuilder();
        b.append(esc(nick(uin))).append(" 的日志, ").append(mine.size()).append(" 篇<br/>");
        for (int i = mine.size() - 1; i >= 0; i--) {
            Post p = mine.get(i);
            b.append(a(link(r, "/qzone/view?bId=" + p.id), p.title + " [" + p.category + "] " + time(p.time)));
        }
        b.append(a(link(r, "/qzone"), "我的空间"));
        return page("日志", b.toString());
    }

    private HttpServer.Resp album(HttpServer.Req r) throws IOException {
        long uin = who(r);
        List<Integer> mine = photosOf(uin);
        StringBuilder b = new StringBuilder();
        b.append(esc(nick(uin))).append(" 的相册, ").append(mine.size()).append(" 张照片<br/>");
        for (Integer n : mine) {
            String url = r.base + "/qzone/photo/" + n + ".jpg";
            b.append("<img src=\"").append(esc(url)).append("\" alt=\"照片").append(n).append("\"/><br/>")
                    .append(esc(url)).append("<br/>");
        }
        b.append(a(link(r, "/qzone"), "我的空间"));
        return page("相册", b.toString());
    }

    private List<Post> blogsOf(long uin) {
        List<Post> out = new ArrayList<Post>();
        synchronized (blogs) {
            for (Post p : blogs) {
                if (p.owner == uin) {
                    out.add(p);
                }
            }
        }
        return out;
    }

    private List<Integer> photosOf(long uin) {
        List<Integer> out = new ArrayList<Integer>();
        synchronized (photos) {
            for (int i = 0; i < photoOwners.size(); i++) {
                if (photoOwners.get(i).longValue() == uin) {
                    out.add(Integer.valueOf(i + 1));
                }
            }
        }
        return out;
    }

    /** Empty POST: the blog categories, as "result=0&num=<k>&names=<a,b,...>" (blogcats.txt, one a line). */
    private HttpServer.Resp categories(HttpServer.Req r) throws IOException {
        List<String> cats = new ArrayList<String>();
        for (String line : server.dataLines("blogcats.txt")) {
            cats.add(line.trim().replace(",", " ").replace("&", " "));
        }
        StringBuilder names = new StringBuilder();
        for (String c : cats) {
            names.append(names.length() > 0 ? "," : "").append(c);
        }
        return HttpServer.Resp.text("result=0&num=" + cats.size() + "&names=" + names);
    }

    /** Blog POST cat=&title=&sign=&content= for B_UID: "result=<postId>", or -1 (no user) / -2 (no text). */
    private HttpServer.Resp post(HttpServer.Req r) {
        long uin = who(r);
        if (uin <= 0 || !r.method.equals("POST")) {
            return HttpServer.Resp.text("result=-1");
        }
        if (r.get("content").trim().length() == 0) {
            return HttpServer.Resp.text("result=-2");
        }
        Post p = new Post();
        p.owner = uin;
        p.category = r.get("cat");
        p.title = r.get("title").trim().length() > 0 ? r.get("title").trim() : "无标题";
        p.body = r.get("content");
        synchronized (blogs) {
            p.id = blogs.size() + 1;
            blogs.add(p);
        }
        server.say("BLOG " + p.id + " by " + uin + " [" + p.category + "] " + p.title + ": " + p.body);
        return HttpServer.Resp.text("result=" + p.id);
    }

    /** bId=<postId>: the post with its [br/], [img]url[/img] and [em]eN[/em] marks made into WML. */
    private HttpServer.Resp view(HttpServer.Req r) {
        long id = r.getLong("bId");
        Post p = null;
        synchronized (blogs) {
            if (id >= 1 && id <= blogs.size()) {
                p = blogs.get((int) id - 1);
            }
        }
        if (p == null) {
            return page("日志", "没有这篇日志 (bId=" + esc(r.get("bId")) + ")<br/>" + a(link(r, "/qzone"), "我的空间"));
        }
        String body = esc(p.body).replace("[br/]", "<br/>")
                .replaceAll("\\[img\\](.*?)\\[/img\\]", "<img src=\"$1\" alt=\"图片\"/>")
                .replaceAll("\\[em\\]e(\\d+)\\[/em\\]", "[表情$1]");
        return page(p.title, esc(p.title) + "<br/>分类: " + esc(p.category) + "<br/>" + time(p.time)
                + "<br/>" + body + "<br/>" + a(link(r, "/qzone/blog"), "我的日志") + a(link(r, "/qzone"), "我的空间"));
    }

    /** Multipart photo upload (field picFile): "result=1&url=<url-encoded photo URL>", result=0 without file. */
    private HttpServer.Resp upload(HttpServer.Req r) {
        long uin = who(r);
        byte[] file = multipartFile(r, "picFile");
        if (uin <= 0 || file == null || file.length == 0) {
            return HttpServer.Resp.text("result=0");
        }
        int n;
        synchronized (photos) {
            photos.add(file);
            photoOwners.add(Long.valueOf(uin));
            n = photos.size();
        }
        String url = r.base + "/qzone/photo/" + n + ".jpg";
        server.say("PHOTO " + n + " by " + uin + ": " + file.length + " bytes");
        return HttpServer.Resp.text("result=1&url=" + HttpServer.encode(url));
    }

    /** The bytes of the part named `field` of a multipart/form-data body, null if absent. */
    static byte[] multipartFile(HttpServer.Req r, String field) {
        int bi = r.contentType.indexOf("boundary=");
        if (bi < 0) {
            return null;
        }
        String boundary = r.contentType.substring(bi + 9).trim();
        if (boundary.startsWith("\"")) {
            boundary = boundary.substring(1, boundary.length() - 1);
        }
        String text = new String(r.body, StandardCharsets.ISO_8859_1);
        String delim = "--" + boundary;
        int pos = 0;
        while ((pos = text.indexOf(delim, pos)) >= 0) {
            int headStart = pos + delim.length() + 2;
            int headEnd = text.indexOf("\r\n\r\n", headStart);
            if (headEnd < 0) {
                return null;
            }
            int end = text.indexOf("\r\n" + delim, headEnd + 4);
            if (end < 0) {
                return null;
            }
            if (text.substring(headStart, headEnd).contains("name=\"" + field + "\"")) {
                return text.substring(headEnd + 4, end).getBytes(StandardCharsets.ISO_8859_1);
            }
            pos = end + 2;
        }
        return null;
    }

    private HttpServer.Resp photo(HttpServer.Req r) {
        String name = r.path.substring("/qzone/photo/".length());
        try {
            int n = Integer.parseInt(name.substring(0, name.indexOf('.')));
            synchronized (photos) {
                return HttpServer.Resp.bytes("image/jpeg", photos.get(n - 1));
            }
        } catch (RuntimeException e) {
            return HttpServer.Resp.status(404, "no such photo");
        }
    }

    /** URL key 2 + uin + "/10/00/": the user's latest Qzone photo, else a picture drawn for the number. */
    private HttpServer.Resp userPicture(HttpServer.Req r) throws IOException {
        String[] parts = r.path.split("/");
        long uin;
        try {
            uin = Long.parseLong(parts[2]);
        } catch (RuntimeException e) {
            return HttpServer.Resp.status(404, "no such user");
        }
        List<Integer> mine = photosOf(uin);
        if (!mine.isEmpty()) {
            synchronized (photos) {
                return HttpServer.Resp.bytes("image/jpeg", photos.get(mine.get(mine.size() - 1).intValue() - 1));
            }
        }
        return HttpServer.Resp.bytes("image/png", HttpServer.drawFace(96, uin, (int) (uin % 3)));
    }

    // ---------------------------------------------------------------- web buddy pages (WapPageScreen)

    /** Key 31: ?u=<uin>&p=<password>&g_q=4. Right password: redirect with KqqWap_Act=16, sid and qqId. */
    private HttpServer.Resp webLogin(HttpServer.Req r) throws IOException {
        long uin = r.getLong("u");
        Account acc = accounts().get(Long.valueOf(uin));
        if (acc == null || !acc.password.equals(r.get("p"))) {
            server.say("WEBLOGIN " + r.get("u") + " refused");
            return page("登录失败", (acc == null ? "号码 " + esc(r.get("u")) + " 不存在。" : "密码不对。") + "<br/>"
                    + a(r.base + "/wap/register", "注册新号码"));
        }
        String sid = newSid(uin);
        server.say("WEBLOGIN " + uin + " -> sid " + sid);
        return HttpServer.Resp.redirect(r.base + "/wap/done?KqqWap_Act=16&sid=" + sid + "&qqId=" + uin);
    }

    /** The page behind a KqqWap_Act redirect: says what the client was asked to do. */
    private HttpServer.Resp done(HttpServer.Req r) throws IOException {
        String act = r.get("KqqWap_Act");
        String text;
        if (act.equals("16")) {
            text = esc(nick(r.getLong("qqId"))) + " 已登录。<br/>" + a(link(r, "/wap/buddies?q=" + r.get("qqId")), "好友列表");
        } else if (act.equals("21")) {
            text = "头像已换成第 " + esc(r.get("headnum")) + " 个。<br/>";
        } else if (act.equals("13")) {
            text = "正在加 " + esc(r.get("qqId")) + " 为好友。<br/>";
        } else if (act.equals("14")) {
            text = "正在打开 " + esc(r.get("qqId")) + " 的照片。<br/>";
        } else if (act.equals("15")) {
            text = "完成。<br/>";
        } else if (act.equals("20")) {
            text = "设置已保存。<br/>";
        } else {
            text = "已处理。<br/>";
        }
        return page("完成", text + home(r));
    }

    private static String act(HttpServer.Req r, String params) {
        return r.base + "/wap/act?" + params;
    }

    /** Key 22 (&q=<self>): own page, with the faces to choose from (KqqWap_Act=21&headnum=<n>). */
    private HttpServer.Resp self(HttpServer.Req r) throws IOException {
        long uin = r.getLong("q") > 0 ? r.getLong("q") : who(r);
        Account acc = accounts().get(Long.valueOf(uin));
        StringBuilder b = new StringBuilder();
        b.append(esc(nick(uin))).append(" (").append(uin).append(")<br/>");
        if (acc != null && acc.signature.length() > 0) {
            b.append("签名: ").append(esc(acc.signature)).append("<br/>");
        }
        b.append("选择头像:<br/>");
        for (int n = 1; n <= 12; n++) {
            b.append("<a href=\"").append(esc(act(r, "KqqWap_Act=21&headnum=" + n))).append("\"><img src=\"")
                    .append(esc(r.base + "/face/" + n + ".png")).append("\" alt=\"").append(n).append("\"/></a> ");
        }
        b.append("<br/>").append(a(link(r, "/qzone"), "我的空间"));
        return page("我的资料", b.toString());
    }

    /** Key 23 (&q=<uin>) and 35 (q=<uin>): a user's page with add-friend and picture actions. */
    private HttpServer.Resp user(HttpServer.Req r) throws IOException {
        long uin = r.getLong("q");
        if (uin <= 0) {
            return page("用户", "没有指定号码。<br/>" + home(r));
        }
        Account acc = accounts().get(Long.valueOf(uin));
        StringBuilder b = new StringBuilder();
        b.append("<img src=\"").append(esc(r.base + "/qqphoto/" + uin + "/10/00/")).append("\" alt=\"照片\"/><br/>");
        b.append(esc(nick(uin))).append(" (").append(uin).append(")<br/>");
        if (acc != null && acc.signature.length() > 0) {
            b.append("签名: ").append(esc(acc.signature)).append("<br/>");
        }
        b.append("日志 ").append(blogsOf(uin).size()).append(" 篇<br/>");
        b.append(a(act(r, "KqqWap_Act=13&qqId=" + uin), "加为好友"));
        b.append(a(act(r, "KqqWap_Act=14&qqId=" + uin), "看照片"));
        b.append(a(link(r, "/mail?sb=1&to=" + uin + "@qq.com"), "写邮件"));
        return page("用户资料", b.toString());
    }

    /** Key 27 (&q=<uin>-<0|1>): the messages page of a buddy; 1 = the client has messages cached. */
    private HttpServer.Resp messages(HttpServer.Req r) throws IOException {
        String q = r.get("q");
        int dash = q.lastIndexOf('-');
        long uin;
        try {
            uin = Long.parseLong(dash > 0 ? q.substring(0, dash) : q);
        } catch (NumberFormatException e) {
            return page("消息", "号码不对: " + esc(q) + "<br/>" + home(r));
        }
        boolean cached = dash > 0 && q.substring(dash + 1).equals("1");
        StringBuilder b = new StringBuilder();
        b.append("与 ").append(esc(nick(uin))).append(" (").append(uin).append(") 的消息<br/>");
        b.append(cached ? "手机上已有缓存的消息。<br/>" : "手机上没有缓存的消息。<br/>");
        int mails = 0;
        long me = who(r);
        if (me > 0) {
            for (Post m : mails(me)) {
                if (m.from.startsWith(uin + "@")) {
                    b.append(a(link(r, "/mail?mailId=" + m.id + "&foldId=1"), "邮件: " + m.title));
                    mails++;
                }
            }
        }
        b.append("来自此人的邮件 ").append(mails).append(" 封<br/>");
        b.append(a(link(r, "/wap/user?q=" + uin), "查看资料"));
        return page("消息-" + uin, b.toString());
    }

    /** Key 33: q=<uin>, the buddy groups of the account in the IM stand-in's data; q=<group>&g=1 (群成员 of the group
     *  chat), the members of the QQ group. */
    private HttpServer.Resp buddies(HttpServer.Req r) throws IOException {
        ImData.QGroup grp = r.get("g").equals("1") ? ImData.load(server.imData.getPath()).groups.get(r.getLong("q")) : null;
        if (grp != null) {
            StringBuilder b = new StringBuilder();
            b.append(esc(grp.name)).append(" (").append(grp.id).append(") 的群成员 (").append(grp.members.size()).append(")<br/>");
            for (Long m : grp.members) {
                b.append(a(link(r, "/wap/user?q=" + m), nick(m.longValue()) + " (" + m + ")"));
            }
            return page("群成员", b.toString());
        }
        long uin = r.getLong("q") > 0 ? r.getLong("q") : who(r);
        Account acc = accounts().get(Long.valueOf(uin));
        if (acc == null) {
            return page("好友", "号码 " + uin + " 不存在。<br/>" + home(r));
        }
        StringBuilder b = new StringBuilder();
        b.append(esc(nick(uin))).append(" 的好友<br/>");
        for (Map.Entry<String, List<Long>> g : acc.groups.entrySet()) {
            b.append(esc(g.getKey())).append(" (").append(g.getValue().size()).append(")<br/>");
            for (Long f : g.getValue()) {
                b.append(a(link(r, "/wap/user?q=" + f), nick(f.longValue()) + " (" + f + ")"));
            }
        }
        return page("好友列表", b.toString());
    }

    /** Keys 38 block, 39 reload, 40 options/delete (uin=), 43 import: a confirmation that closes the page. */
    private HttpServer.Resp buddyAction(HttpServer.Req r) throws IOException {
        String what = r.path.substring("/wap/".length());
        String target = r.get("uin");
        String title = what.equals("block") ? "屏蔽" : what.equals("reload") ? "刷新好友" : what.equals("import") ? "导入好友" : "好友选项";
        server.say("BUDDY " + what + (target.length() > 0 ? " " + target : ""));
        StringBuilder b = new StringBuilder();
        b.append(esc(title));
        if (target.length() > 0) {
            b.append(": ").append(esc(nick(r.getLong("uin")))).append(" (").append(esc(target)).append(")");
        }
        b.append("<br/>").append(a(act(r, "KqqWap_Act=" + (what.equals("reload") ? "20" : "15")), "确定"));
        b.append(home(r));
        return page(title, b.toString());
    }

    /** Key 45 (&gc=<hex>): the encoded query code; this server cannot decode it and says what it got. */
    private HttpServer.Resp code(HttpServer.Req r) {
        String gc = r.get("gc");
        server.say("CODE " + gc);
        if (!HttpServer.isHex(gc)) {
            return page("查询", "查询码不对。<br/>" + home(r));
        }
        return page("查询", "收到查询码 (" + gc.length() / 2 + " 字节)。<br/>" + home(r));
    }

    // ---------------------------------------------------------------- register, help, about, bookmarks, download

    /** Key 4: GET a form; POST nickname+password gets a new number (kept in memory). */
    private HttpServer.Resp register(HttpServer.Req r) throws IOException {
        if (!r.method.equals("POST")) {
            return page("注册", form(r.base + "/wap/register", new String[][] {
                {"昵称", "nick", ""}, {"密码", "pw", ""}}, "注册") + home(r));
        }
        String nick = r.get("nick").trim();
        String pw = r.get("pw");
        if (nick.length() == 0 || pw.length() < 6) {
            return page("注册", "昵称不能为空, 密码至少 6 位。<br/>" + a(r.base + "/wap/register", "重新注册"));
        }
        Account acc = new Account();
        acc.nickname = nick;
        acc.password = pw;
        synchronized (registered) {
            long max = 10000;
            for (Long u : accounts().keySet()) {
                max = Math.max(max, u.longValue());
            }
            acc.uin = max + 1;
            registered.put(Long.valueOf(acc.uin), acc);
        }
        server.say("REGISTER " + acc.uin + " " + nick);
        return page("注册成功", "你的号码是 " + acc.uin + ", 昵称 " + esc(nick) + "。<br/>" + home(r));
    }

    /** help.txt: "topic<TAB>title<TAB>text" ("\n" = new line). */
    private Map<String, String[]> helpTopics() throws IOException {
        Map<String, String[]> topics = new LinkedHashMap<String, String[]>();
        for (String line : server.dataLines("help.txt")) {
            String[] f = line.split("\t");
            if (f.length >= 3) {
                topics.put(f[0], new String[] {f[1], f[2]});
            }
        }
        return topics;
    }

    /** /wap/help[?topic=] (keys 46, 47) and /wap/about (key 18, topic "about"). */
    private HttpServer.Resp help(HttpServer.Req r) throws IOException {
        String topic = r.path.equals("/wap/about") ? "about" : r.get("topic");
        Map<String, String[]> topics = helpTopics();
        String[] t = topics.get(topic);
        if (t != null) {
            return page(t[0], esc(t[1]).replace("\\n", "<br/>") + "<br/>" + a(link(r, "/wap/help"), "帮助目录") + home(r));
        }
        StringBuilder b = new StringBuilder();
        if (topic.length() > 0) {
            b.append("没有这个帮助主题: ").append(esc(topic)).append("<br/>");
        }
        for (Map.Entry<String, String[]> e : topics.entrySet()) {
            b.append(a(link(r, "/wap/help?topic=" + e.getKey()), e.getValue()[0]));
        }
        return page("帮助", b.append(home(r)).toString());
    }

    /** The bookmarks of the URL table (key 17 of config.txt) as a page. */
    private HttpServer.Resp bookmarks(HttpServer.Req r) throws IOException {
        StringBuilder b = new StringBuilder();
        List<String[]> urls = server.readConfig(r).get(Integer.valueOf(11));
        if (urls != null) {
            for (String[] row : urls) {
                if (row[0].trim().equals("17") && row.length > 2) {
                    b.append(a(row[1], row[2]));
                }
            }
        }
        // a WML extension the client's browser reads as "add to my bookmarks" (mttmark: title, href)
        b.append("<mttmark title=\"资讯\" href=\"").append(esc(link(r, "/wap/portal?c=news"))).append("\">收藏: 资讯</mttmark><br/>");
        return page("书签", b.toString());
    }

    /** The update's download page (the URL update.txt names). */
    private HttpServer.Resp download(HttpServer.Req r) throws IOException {
        StringBuilder b = new StringBuilder();
        for (String line : server.dataLines("update.txt")) {
            int eq = line.indexOf('=');
            if (eq > 0 && (line.startsWith("version") || line.startsWith("note"))) {
                b.append(esc(server.expand(line.substring(eq + 1).trim(), r))).append("<br/>");
            }
        }
        return page("下载", "手机QQ新版本<br/>" + b + "本服务器不提供安装包。<br/>" + home(r));
    }
}
