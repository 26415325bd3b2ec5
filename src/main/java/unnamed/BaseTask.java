package unnamed;

/**
 * One entry of a PresetList/ChannelStore table: id, title, an image path or URL (`url`; kind 1 = resource
 * path, 3 = HTTP image, 2 = a code in ChannelStore), the image bytes and the action text (`summary`).
 */
class BaseTask {

    protected PresetList owner;
    public long id;
    public String title;
    public String url;
    public String summary;
    public byte[] data;
    public byte kind;

    BaseTask(PresetList owner) {
        this.owner = owner;
    }
}
