package unnamed;

/**
 * Status/info record of a browser page (ScreenWrapper.getStatus/getInfo); no field is read by present code.
 */
public final class ServerEntry {
}
