package unnamed;

// opens a server-pushed descriptor kept as a service contact message (kinds 10 and 11)
public final class GroupInvites {

    public static void show(String text) {
        if (ConfigState.classify(text) == 2) {
            ConfigState.openPage(text);
            return;
        }
        Billing billing = ConfigState.findBilling(text);
        if (billing != null) {
            if (billing.mode.equals("MANUAL")) {
                billing.confirm(false);
            } else if (billing.mode.equals("AUTO") || billing.mode.equals("SEMIAUTO")) {
                billing.send();
            }
        }
    }
}
