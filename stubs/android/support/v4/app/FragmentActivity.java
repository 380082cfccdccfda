// Stand-in for android.support.v4.app.FragmentActivity (support library v4): only named by Glide
// 3.7.0's RequestManagerRetriever, which checks for it; the app's screens are not one.
package android.support.v4.app;

/**
 * Empty, unlike the library's FragmentActivity.
 */
public class FragmentActivity extends android.app.Activity {
}
