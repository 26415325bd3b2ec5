/*
 * Jce-style struct named MTT.PageConfigReq that bundles four sub-structs. writeTo emits them with
 * tags 0 to 3 in field order, and readFrom reads the same tags back in the same order, so the two
 * methods must keep their tags in step. equals compares the four parts pairwise.
 */
package unnamed;

public final class PageConfigReq extends JceStruct {
    public UserProfile base;
    public LayoutConfig layout;
    public StyleConfig style;
    public StaticConfigRequest options;

    /**
     * Every part starts as a fresh object, so a newly built request has no null parts for writeTo
     * or equals.
     */
    public PageConfigReq() {
        this.base = new UserProfile();
        this.layout = new LayoutConfig();
        this.style = new StyleConfig();
        this.options = new StaticConfigRequest();
    }

    public final String getClassName() {
        return "MTT.PageConfigReq";
    }

    public final boolean equals(Object o) {
        PageConfigReq r = (PageConfigReq) o;
        if (this.base.equals(r.base)) {
            if (this.layout.equals(r.layout)) {
                if (this.style.equals(r.style)) {
                    if (this.options.equals(r.options)) { return true; }
                }
            }
        }
        return false;
    }

    public final void writeTo(TlvWriter os) {
        // A failure is printed and not rethrown, so the output may stop after any of the four
        // structs.
        try {
            os.writeStruct(this.base, 0);
            os.writeStruct(this.layout, 1);
            os.writeStruct(this.style, 2);
            os.writeStruct(this.options, 3);
        } catch (Exception e) { e.printStackTrace(); }
    }

    public final void readFrom(DataInputReader is_) {
        try {
            // A fresh instance serves as the template for tag 0 and is then replaced by what
            // readObject returns. The same pattern repeats for tags 1 to 3.
            this.base = new UserProfile();
            this.base = (UserProfile) is_.readObject(this.base, 0, true);
            this.layout = new LayoutConfig();
            this.layout = (LayoutConfig) is_.readObject(this.layout, 1, true);
            this.style = new StyleConfig();
            this.style = (StyleConfig) is_.readObject(this.style, 2, true);
            this.options = new StaticConfigRequest();
            this.options = (StaticConfigRequest) is_.readObject(this.options, 3, true);
        } catch (Exception e) { e.printStackTrace(); }
    }
}
