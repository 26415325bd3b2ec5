/*
 * Message holding five nested sub-messages at tags 0 to 4. writeTo and readFrom handle them in tag
 * order through TlvWriter and DataInputReader. Any exception is printed and swallowed rather than
 * thrown, so callers see no failure.
 */
package unnamed;

public final class PageConfigResponse extends JceStruct {
    public PageBrowserResponse info;
    private SearchResponse listConfig;
    private KeywordRsp menuConfig;
    private DomainResponse bannerConfig;
    private PluginRsp toolConfig;

    public PageConfigResponse() {
        this.info = new PageBrowserResponse();
        this.listConfig = new SearchResponse();
        this.menuConfig = new KeywordRsp();
        this.bannerConfig = new DomainResponse();
        this.toolConfig = new PluginRsp();
    }

    public final void writeTo(TlvWriter writer) {
        try {
            writer.writeStruct(this.info, 0);
            writer.writeStruct(this.listConfig, 1);
            writer.writeStruct(this.menuConfig, 2);
            writer.writeStruct(this.bannerConfig, 3);
            writer.writeStruct(this.toolConfig, 4);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void readFrom(DataInputReader reader) {
        try {
            // Each field gets a fresh instance before it is read. If a read throws, the fields up
            // to that point hold new data and the later ones keep their previous objects.
            this.info = new PageBrowserResponse();
            this.info = (PageBrowserResponse) reader.readStruct(this.info, 0, true);
            this.listConfig = new SearchResponse();
            this.listConfig = (SearchResponse) reader.readStruct(this.listConfig, 1, true);
            this.menuConfig = new KeywordRsp();
            this.menuConfig = (KeywordRsp) reader.readStruct(this.menuConfig, 2, true);
            this.bannerConfig = new DomainResponse();
            this.bannerConfig = (DomainResponse) reader.readStruct(this.bannerConfig, 3, true);
            this.toolConfig = new PluginRsp();
            this.toolConfig = (PluginRsp) reader.readStruct(this.toolConfig, 4, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fixed type name reported for this message.
     */
    public final String getClassName() {
        return "MTT.PageConfigRsp";
    }

    public final boolean equals(Object obj) {
        // Casts without a type check and compares all five fields. An argument of any other type
        // throws ClassCastException.
        PageConfigResponse o = (PageConfigResponse) obj;
        return this.info.equals(o.info) && this.listConfig.equals(o.listConfig) && this.menuConfig.equals(o.menuConfig) && this.bannerConfig.equals(o.bannerConfig) && this.toolConfig.equals(o.toolConfig);
    }
}
