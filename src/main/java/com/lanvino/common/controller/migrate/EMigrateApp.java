package com.lanvino.common.controller.migrate;

import com.lanvino.common.util.CrashInDebug;

/**
 * Each app lists its service class per version range; getServicePath returns the first range that
 * contains the version code, so ranges for one app should not overlap.
 */
public enum EMigrateApp {
    /**
     * Version codes 196 up to 355 use the controller.service path, and 356 and above use the
     * service path, because SERVICE_PATH_CHANGE_1 ends the first range and starts the second.
     */
    Bria                   ("com.lanvino.voip"            , "Bria"          , "Bria Retail", new ServicePath[]{
    		new ServicePath(MigrateConst.RETAIL_VERSION_CODE_SMARTPHONE, MigrateConst.SERVICE_PATH_CHANGE_1, "com.lanvino.voip.controller.service.BriaVoipService"),
    		new ServicePath(MigrateConst.SERVICE_PATH_CHANGE_1, Integer.MAX_VALUE, "com.lanvino.voip.service.BriaVoipService"),
    	}),
    BriaStretto            ("com.briaccs.voip"         , "Bria Stretto"  , "Bria Stretto", new ServicePath[]{
    		new ServicePath(MigrateConst.RETAIL_VERSION_CODE_SMARTPHONE, MigrateConst.SERVICE_PATH_CHANGE_1, "com.lanvino.voip.controller.service.BriaVoipService"),
    		new ServicePath(MigrateConst.SERVICE_PATH_CHANGE_1, Integer.MAX_VALUE, "com.lanvino.voip.service.BriaVoipService"),
    	}),
    /**
     * Tablet apps have a single range starting at RETAIL_VERSION_CODE_TABLET (162) and open to
     * Integer.MAX_VALUE.
     */
    BriaTablet             ("com.cpc.tablet"           , "Bria"          , "Bria Retail Tablet", new ServicePath[]{
    		new ServicePath(MigrateConst.RETAIL_VERSION_CODE_TABLET, Integer.MAX_VALUE, "com.cpc.tablet.service.BriaService"),
	}),
    BriaStrettoTablet      ("com.briaccs.tablet"       , "Bria Stretto"  , "Bria Stretto Tablet", new ServicePath[]{
    		new ServicePath(MigrateConst.RETAIL_VERSION_CODE_TABLET, Integer.MAX_VALUE, "com.cpc.tablet.service.BriaService"),
	}),
    /**
     * This package equals MigrateConst.GENERIC_BRAND_PACKAGE_NAME, so an installed build with that
     * package never offers itself as a source.
     */
    BriaMobile             ("com.rendator.bria"     , "Bria Mobile"   , "Bria Mobile", new ServicePath[]{
    		new ServicePath(MigrateConst.SERVICE_PATH_CHANGE_1, Integer.MAX_VALUE, "com.lanvino.voip.service.BriaVoipService")
    	}),
    ;
    private String mPackageName;
    private String mAppName;
    private String mTitle;
    private ServicePath[] mServicePaths;
    
    private EMigrateApp(String aPackageName, String aAppName, String aTitle, ServicePath[] aServicePaths){
        mPackageName = aPackageName;
        mAppName = aAppName;
        mTitle = aTitle;
        mServicePaths = aServicePaths;
    }

    /** 
     * @return Android package name of this app. */
    public String getPackageName(){
        return mPackageName;
    }

    /** @return Android launcher name for this app. */
    public String getAppName(){
        return mAppName;
    }

    /** 
     * @return human readable title for this app (such as "Bria Retail Tablet") */
    public String getTitle(){
        return mTitle;
    }

    /**
     * Find the right service path for this app version, based on a supplied version code
     * @param versionCode Current version code of this app
     * @return current service path matching the supplied version code
     */
    public String getServicePath(int versionCode) {
    	// Ranges are checked in declaration order, so an earlier matching entry wins over a later
    	// one.
    	for(ServicePath sp : mServicePaths) {
    		if (sp.isInRange(versionCode)) {
    			return sp.getServicePath();
    		}
    	}
    	// A version below every range, for example 100 for Bria, reaches here; it crashes in debug
    	// builds, while other builds fall back to the old smartphone service path.
    	CrashInDebug.with("MigrationActions", "No version code detected!");
    	return "com.lanvino.voip.controller.service.BriaVoipService";
    }
}
