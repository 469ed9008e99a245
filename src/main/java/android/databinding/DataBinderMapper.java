package android.databinding;

/**
 * The mapper that the data binding compiler generates for an app. ViewDataBinding reads the app's
 * minimum SDK from it; this app's one binding (ItemBinding) is created directly, not through
 * DataBindingUtil.
 */
class DataBinderMapper {

    /** The manifest's minSdkVersion. */
    final static int TARGET_MIN_SDK = 16;
}
