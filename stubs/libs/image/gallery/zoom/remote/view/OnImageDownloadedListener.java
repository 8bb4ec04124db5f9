// Stand-in for the remote image view library's download listener.
package image.gallery.zoom.remote.view;

public interface OnImageDownloadedListener {

    /** Called on the UI thread once the image is shown. */
    void onImageDownloaded();
}
