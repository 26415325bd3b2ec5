package unnamed;

/** RMS record listener that is also told when a store write fails */
interface RecordListener extends javax.microedition.rms.RecordListener {
    void onTick();
}
