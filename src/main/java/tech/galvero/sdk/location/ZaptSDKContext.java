/*
 * Creates and holds the SDK's shared services once per process, using the first Context it is
 * given: the options singleton, a LogManager built on those options, the HTTPService instance and
 * the ZaptUserInfo instance. HTTPService and ZaptUserInfo receive their static log manager and
 * options before their getInstance calls run, and ZaptUserInfo recovery logs through that manager.
 * setOptions and setLogManager write replacements into the same static slots.
 */
package tech.galvero.sdk.location;

import android.content.Context;

public class ZaptSDKContext {
    private static ZaptSDKContext INSTANCE;

    private Context context;

    private ZaptSDKOptions options;
    private LogManager logManager;
    private ZaptUserInfo userInfo;

    private HTTPService httpService;

    /**
     * The order of steps is required: each static setter must run before the matching getInstance,
     * or the singleton would be built without a log manager or options.
     */
    protected ZaptSDKContext(Context context) {
        this.context = context;

        options = ZaptSDKOptions.getInstance();

        logManager = new LogManager(options);
        HTTPService.setLogManager(logManager);
        HTTPService.setOptions(options);
        httpService = HTTPService.getInstance(context);

        ZaptUserInfo.setLogManager(logManager);
        userInfo = ZaptUserInfo.getInstance(context);
    }

    public static ZaptSDKContext getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new ZaptSDKContext(context);
        }
        return INSTANCE;
    }

    /**
     * Updates this reference, the existing LogManager and HTTPService's static options.
     * ZaptSDKOptions.getInstance still returns the earlier object.
     */
    public void setOptions(ZaptSDKOptions options) {
        this.options = options;
        logManager.setOptions(options);
        HTTPService.setOptions(options);
    }


    /**
     * Only the static log manager slots of HTTPService and ZaptUserInfo are updated. A ZaptSDK
     * built earlier keeps the manager it copied.
     */
    public void setLogManager(LogManager logManager){
        this.logManager = logManager;
        HTTPService.setLogManager(logManager);
        ZaptUserInfo.setLogManager(logManager);
    }

    public HTTPService getHttpService() {
        return httpService;
    }

    public LogManager getLogManager() {
        return logManager;
    }

    public ZaptSDKOptions getOptions() {
        return options;
    }

    public ZaptUserInfo getUserInfo() {
        return userInfo;
    }

    public void setHttpService(HTTPService httpService) {
        this.httpService = httpService;
    }

    public void setUserInfo(ZaptUserInfo userInfo) {
        this.userInfo = userInfo;
    }
}
