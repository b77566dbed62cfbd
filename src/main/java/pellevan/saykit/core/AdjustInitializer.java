/*
 * Starts the Adjust SDK with Facebook and device data, and routes Adjust's deferred deep links
 * into the app's deep-link handler. Every provider getter forwards to the DiComponent given at
 * construction.
 */
package pellevan.saykit.core;

import android.content.Context;
import android.net.Uri;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.facebook.FacebookSdk;

public final class AdjustInitializer implements AdjustProvider, AppServices {
    public final AdjustProvider provider;

    public AdjustInitializer(DiComponent diComponent) {
        this.provider = diComponent;
    }

    /**
     * Hands the link to the router as a Deferred link; returning false tells Adjust not to open
     * the link itself.
     */
    public static final boolean handleDeferredDeeplink(AdjustInitializer adjustInitializer, Uri uri) {
        ((DeepLinkHandler) adjustInitializer.provider.getDeeplinkRouter()).handleLink(uri, DeepLinkType.Deferred, false);
        return false;
    }

    @Override
    public final StateStore getStateStore() {
        return this.provider.getStateStore();
    }

    @Override
    public final DeepLinkSource getDeeplinkRouter() {
        return this.provider.getDeeplinkRouter();
    }

    @Override
    public final DeepLinkSource getDeepLinkSource() {
        return this.provider.getDeepLinkSource();
    }

    @Override
    public final Settings getSettings() {
        return this.provider.getSettings();
    }

    @Override
    public final Context getContext() {
        return this.provider.getContext();
    }

    @Override
    public final DeviceInfo getDeviceInfo() {
        return this.provider.getDeviceInfo();
    }

    public final void initAdjust(String appToken) {
        AdjustConfig adjustConfig = new AdjustConfig(this.provider.getContext(), appToken, "production");

        // These casts require the container to hand out a StateStoreImpl and a DeviceInfoImpl; any
        // other implementation throws ClassCastException here.
        StateStoreImpl stateStore = (StateStoreImpl) this.provider.getStateStore();
        // Facebook is initialized and the initialized flag is set under the store's lock, so code
        // that locks the store sees both together.
        synchronized (stateStore) {
            FacebookSdk.sdkInitialize(stateStore.contextProvider.getContext());
            stateStore.initialized.setValue(Boolean.TRUE);
        }
        // Read after sdkInitialize, which loads the Facebook application id.
        adjustConfig.setFbAppId(FacebookSdk.getApplicationId());
        adjustConfig.setExternalDeviceId(((DeviceInfoImpl) this.provider.getDeviceInfo()).deviceId);
        adjustConfig.enableCostDataInAttribution();
        adjustConfig.setLogLevel(LogLevel.VERBOSE);
        adjustConfig.setOnDeferredDeeplinkResponseListener(uri -> handleDeferredDeeplink(this, uri));
        // Called last, once the config holds every setting and the listener.
        Adjust.initSdk(adjustConfig);
    }
}
