// Stand-in for android.support.v4.app.Fragment (support library v4): only named by Glide 3.7.0's
// RequestManagerRetriever, which checks for it; the app makes none.
package android.support.v4.app;

/**
 * Empty, unlike the library's Fragment.
 */
public class Fragment {
}
