/*
 * The common form of the GATT and stream links: a listener for up and down changes, and close to
 * end the link.
 */
package garnovex.core.bluetooth;

/**
 * A link that carries packages from a printer.
 */
public interface DataLink {
    /**
     * Hears when the link comes up and goes down.
     */
    interface Listener {
        void onLinkStateChanged(DataLink link, boolean connected);
    }

    void setListener(Listener listener);

    void close();
}
