package dortanix.jwutils;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Properties;

import dortanix.jwutils.service.ManageService;
import dortanix.updater.JWLaunchProperties;

import utils.files.FileLockUtil;
import utils.files.PermissionsUtil;
import utils.message.Message;
import utils.message.mappedfile.MFMessageHandler;
import utils.message.mappedfile.MessageHandler;
import utils.ostools.OS;
import utils.stream.MappedChannel;
import utils.stream.StreamUtils;

/** create a service that is able to start the secondary virtual app, and a corresponding service that can stop the same.  DortaNix takes care of elevating as needed. */
public class JWService {

    /**
     * Null means initManageServiceVirtualApp derives the name. A value set here takes precedence
     * over the fully qualified property.
     */
    static String serviceName = null;

    public static void setDefaultServiceName(String name) {
	serviceName = name;
    }
    /** 
	If set, service names will be of the form "appbundlename appsubname", where appsubname is the currently running app-within-bundle name.
    */
    public static void useFullyQualifiedDefaultServiceName() {
	String name = JWSystem.getMyAppName();
	if (name == null || name.length() == 0)
	    serviceName = JWSystem.getAppBundleName();
	else
	    serviceName = JWSystem.getAppBundleName() + " " + name;
    }

    /**
     * App name, falling back to the bundle name if null or empty. Lock file "<name>.lock" in the
     * shared folder, name passed to launchers as jwservice_lockfile.
     */
    private static String getServiceLockFileName() {
	String name = JWSystem.getMyAppName();
	
	if (name == null || name.length() == 0)
	    name = JWSystem.getAppBundleName();
	
	return name;

    }
    /**
     * Running means some process holds a lock on the lock file, not merely that the file exists.
     */
    public static boolean isServiceRunning() {
	File parentDirectory = JWSystem.getAllAppVersionsSharedFolder();
	File lockFile = new File(parentDirectory, getServiceLockFileName() + ".lock");
	return FileLockUtil.isFileCurrentlyLocked(lockFile);
    }

    /**
     * The lock file's content is returned as the PID, read under a shared lock that is released in
     * finally. Returns null if the file is missing or reading fails.
     */
    public static String getServicePID() {
	File parentDirectory = JWSystem.getAllAppVersionsSharedFolder();
	File lockFile = new File(parentDirectory, getServiceLockFileName() + ".lock");
	if (lockFile.exists()) {
	    FileLockUtil.LockResult sharedLock = FileLockUtil.sharedLockFile(lockFile, false);
	    try {
		FileInputStream fin = new FileInputStream(lockFile);
		try {
		    return StreamUtils.readAllAsString(fin);
		} finally {
		    fin.close();
		}
	    } catch (IOException e) {
		e.printStackTrace();
	    } finally {
		FileLockUtil.releaseLock(sharedLock);
	    }
	}
	return null;
    }

    

    /** Returns the directory in which the service start and stop shortcuts are kept */
    private static File getServiceLauncherShortcutDirectory() {
	// One subfolder per app under the shared folder, holding the Start and Stop launchers.
	File parentDirectory = JWSystem.getAllAppVersionsSharedFolder();
	return new File(parentDirectory, JWSystem.getMyAppName());
    }

    private static File getOrCreateServiceStartLauncher(String startServiceVirtualApp) throws IOException {
	// removeService rebuilds these "Start"/"Stop" + app name names to find the launchers, so they
	// must stay in step.
	return getOrCreateServiceLauncher("Start"+JWSystem.getMyAppName(), startServiceVirtualApp);
    }
    private static File getOrCreateServiceStopLauncher(String stopServiceVirtualApp) throws IOException {
	return getOrCreateServiceLauncher("Stop"+JWSystem.getMyAppName(), stopServiceVirtualApp);

    }
    /** Create a shortcut to the specified virtualapp that does not show the wait progress on startup (should only be used with service launchers). Also passes in to the child launcher the name of the current jwsystem lock file */
    private static File getOrCreateServiceLauncher(String shortcutName, String vapp) throws IOException {
	File targetDirectory = getServiceLauncherShortcutDirectory();
	if (!targetDirectory.exists()) {
	    // Made readable, not writable, for all users only when first created; an existing folder
	    // keeps its permissions.
	    targetDirectory.mkdirs();
	    JWGenericOS.setReadableForAllUsers(targetDirectory, true);
	}
	
	Properties serviceProperties = new Properties();
	serviceProperties.setProperty("show_no_ui", "true");
	serviceProperties.setProperty("jwservice_lockfile", getServiceLockFileName());

	System.out.println("[JWService] Creating " + shortcutName + " launcher shortcut for virtual app (" + vapp + ")");
	File launcher = JWSystem.saveLauncherShortcutForVirtualApp(targetDirectory, shortcutName, vapp, serviceProperties, false);

	// Readable by all users, since the service may run under another account.
	JWGenericOS.setReadableForAllUsers(launcher, true);
	return launcher;
    }


    /** 
	install the service for the current launcher, with no separate stop option, and signalling "no ui" down to the underlying launcher so that the progress window is not shown. requiresUI specifies whether the service should have permission to use a UI.
    */
    public static void installService(String startVirtualApp, boolean requiresUI) throws Exception {
	installService(startVirtualApp, null, null, requiresUI);
    }



    public static void installService(String startVirtualApp, String stopVirtualApp, boolean requiresUI) throws Exception {
	installService(startVirtualApp, stopVirtualApp/*can be null*/, null, requiresUI);
    }

    /**  
	 install the given services for the current launcher, blocking until the operation is complete. 
	 @param overrideUpdateURL update URL to use for the source launcher when it has no usable update URL of its own.
	 @param requiresUI whether the service should have permission to use a UI.
    */
    public static void installService(String startVirtualApp, String stopVirtualApp, URL overrideUpdateURL, boolean requiresUI) throws Exception {
        installService(startVirtualApp, stopVirtualApp, overrideUpdateURL, requiresUI, null);
    }
    /**
        @param elevatedPostInstallClassname main class run with elevation once the service has been installed
    */
    public static void installService(String startVirtualApp, String stopVirtualApp, URL overrideUpdateURL, boolean requiresUI, String elevatedPostInstallClassname) throws Exception {
        doInstallService(startVirtualApp, stopVirtualApp, overrideUpdateURL, requiresUI, false, elevatedPostInstallClassname);

        }
    
    public static void reinstallService(String startVirtualApp, boolean requiresUI) throws Exception {
        reinstallService(startVirtualApp, null, null, requiresUI, null);
    }
    public static void reinstallService(String startVirtualApp, String stopVirtualApp, URL overrideUpdateURL, boolean requiresUI, String elevatedPostInstallClassname) throws Exception {
        doInstallService(startVirtualApp, stopVirtualApp, overrideUpdateURL, requiresUI, true, elevatedPostInstallClassname);
    }

    private static void doInstallService(String startVirtualApp, String stopVirtualApp, URL overrideUpdateURL, boolean requiresUI, boolean uninstallFirst, String serviceElevatedPostinstallClass) throws Exception {
	System.out.println("[JWService] Install service requested");

	File starter  = getOrCreateServiceStartLauncher(startVirtualApp);
	File stopper = null;
	if (stopVirtualApp != null)
	    stopper = getOrCreateServiceStopLauncher(stopVirtualApp);

	// The override applies only when the current update URL is at most one character long.
	if ((JWSystem.getUpdateURL().length() <= 1) && (overrideUpdateURL != null)) {
            JWSystem.overrideSourceLauncherUpdateURL(overrideUpdateURL);
	}

	// Block waiting for completion
	final Object lock = new Object();
	// The lock is held while the manager is forked and the channel opened. The handler notifies
	// under the same lock, so a reply cannot be lost before wait starts.
	synchronized (lock) {

	    System.out.println("[JWService] Initialising manage service virtual app");

	    Properties lprops = new Properties();
	    lprops.setProperty(ManageService.PROPERTY_START_LAUNCHER_PATH, starter.getCanonicalPath());
	    if (stopper != null)
		lprops.setProperty(ManageService.PROPERTY_STOP_LAUNCHER_PATH, stopper.getCanonicalPath());
	    lprops.setProperty(ManageService.PROPERTY_SERVICE_NEEDS_UI,
				  Boolean.toString(requiresUI));
        if (serviceElevatedPostinstallClass!=null) {
            lprops.setProperty(ManageService.PROPERTY_POSTINSTALL_MAIN, serviceElevatedPostinstallClass);
        }

	    // The handler wakes this thread on success, failure or channel close.
	    ServiceMessageHandler handler = new ServiceMessageHandler(lock);
        if (uninstallFirst) {
            initManageServiceVirtualApp(lprops, ManageService.VALUE_ACTION_REINSTALL, handler);
        } else {
            initManageServiceVirtualApp(lprops, ManageService.VALUE_ACTION_INSTALL, handler);
        }
	
	/* block for 30 seconds or until service has been installed/uninstalled */
	lock.wait(30000);

	// One wait with no loop: a timeout, a close or a failure all leave the flag false.
	if (!handler.serviceInstallUninstallResult) {
	    if (handler.error != null)
		throw handler.error;
	    else
		throw new Exception("Service removal timed out.");
	}
    }
    }

    public static class ServiceManagementException extends Exception {

	public ServiceManagementException(String reason) {
	    super(reason);
	}
    
    }
    /** uninstall a previously installed service. Blocks until the operation is complete. */
    public static void removeService() throws ServiceManagementException, IOException, Exception {
	
	File targetDirectory = getServiceLauncherShortcutDirectory();
	File starter = JWSystem.getLauncherLocationForVirtualApp(targetDirectory, "Start"+JWSystem.getMyAppName());
	File stopper = JWSystem.getLauncherLocationForVirtualApp(targetDirectory, "Stop"+JWSystem.getMyAppName());

	final Object lock = new Object();

	synchronized (lock) {	
	    Properties lprops = new Properties();
	    lprops.setProperty(ManageService.PROPERTY_START_LAUNCHER_PATH, starter.getCanonicalPath());
	    // The stop launcher is optional at install, so it is passed only if it exists.
	    if (stopper.exists())
		lprops.setProperty(ManageService.PROPERTY_STOP_LAUNCHER_PATH, stopper.getCanonicalPath());
	    lprops.setProperty(ManageService.PROPERTY_SERVICE_PID, getServicePID());
	    
	    ServiceMessageHandler handler = new ServiceMessageHandler(lock);
	    initManageServiceVirtualApp(lprops, ManageService.VALUE_ACTION_REMOVE, handler);

	    // Block until success or failure received, or 30 seconds elapsed.
	    lock.wait(30000);

	    if (!handler.serviceInstallUninstallResult) {
		if (handler.error != null)
		    throw handler.error;
		else
		    throw new Exception("Service removal timed out.");
	    }
	}
    }

    /**
     * Bridges replies from the management app to the waiting thread; each reply sets the flag and
     * notifies once.
     */
    public static class ServiceMessageHandler implements MessageHandler {

	private Object lock;
	public boolean serviceInstallUninstallResult=false;
	public ServiceManagementException error = null;

	public ServiceMessageHandler(Object lock) {
	    this.lock = lock;
	}

	public void handleMessage(Message m) {
	    switch (m.getType()) {

	    // success
	    case 655361:
		synchronized(lock) {
		    serviceInstallUninstallResult = true;
		    lock.notify();
		}
		break;

	    // failure, carrying a message and its details
	    case 655362:
		String message = m.getAsString(0);
		String details = m.getAsString(1);

		// The error is stored before the flag and notify so the waiter sees it when it wakes.
		error = new ServiceManagementException(message + " (" + details + ")");

		synchronized(lock) {
		    serviceInstallUninstallResult = false;
		    lock.notify();
		}
		break;
	    }
	}

	/**
	 * A close with no success reply before it counts as failure; it also releases the waiter.
	 * The flag stays as a reply set it, since the close comes after the reply.
	 */
	public void closed() {
	    synchronized(lock) {
		System.out.println("[ServiceMessageHandler] Closing channel");
		lock.notify();
	    }
	}
    }

    /**
     * Name order: explicit serviceName, then bundle plus app name if PROP_USE_SERVICE_FQ_NAMES is
     * set, then app name, then bundle name.
     */
    private static void initManageServiceVirtualApp(Properties properties, String action, MessageHandler handler) throws Exception
    {

	File targetDirectory = getServiceLauncherShortcutDirectory();
	properties.setProperty(ManageService.PROPERTY_ACTION, action);
	properties.setProperty(ManageService.PROPERTY_SERVICE_DIR,
			       targetDirectory.getCanonicalPath());
	boolean useFqNames = JWLaunchProperties.getBooleanProperty("PROP_USE_SERVICE_FQ_NAMES", false);

	if (serviceName != null)
	    properties.setProperty(ManageService.PROPERTY_SERVICE_NAME, serviceName);
	else if (useFqNames) {
	if (JWSystem.getMyAppName() != null)
	    properties.setProperty(ManageService.PROPERTY_SERVICE_NAME, JWSystem.getAppBundleName() + " " + JWSystem.getMyAppName());
	else		
	    properties.setProperty(ManageService.PROPERTY_SERVICE_NAME, JWSystem.getAppBundleName());

	} else {

	if (JWSystem.getMyAppName() != null)
	    properties.setProperty(ManageService.PROPERTY_SERVICE_NAME, JWSystem.getMyAppName());
	else
	properties.setProperty(ManageService.PROPERTY_SERVICE_NAME, JWSystem.getAppBundleName());
	}
	properties.setProperty("show_no_ui", "true");

	// Temp files back the mapped channel. Full permissions let the forked app, which may run
	// elevated, open them, and both are deleted on exit.
	File serverFile = File.createTempFile("managera", "server");
	serverFile.deleteOnExit();
	PermissionsUtil.setRecursiveFullPermissions(serverFile.getAbsolutePath());
	File clientFile = File.createTempFile("managera", "client");
	clientFile.deleteOnExit();
	PermissionsUtil.setRecursiveFullPermissions(clientFile.getAbsolutePath());

	properties.setProperty(ManageService.PROPERTY_CHANNEL_SERVER,
			       serverFile.getAbsolutePath());
	properties.setProperty(ManageService.PROPERTY_CHANNEL_CLIENT,
			       clientFile.getAbsolutePath());

	System.out.println("[JWService] Forking manage remote access service virtual app");
        // Elevation needs a desktop, so headless environments fork without it.
        boolean elevate = true;
        if (GraphicsEnvironment.isHeadless()
                || GraphicsEnvironment.getLocalGraphicsEnvironment().isHeadlessInstance()) {
            elevate = false;
        }
	JWSystem.forkVirtualApp("DortaNix Service Management App", properties, null, elevate, false);
	
	System.out.println("[JWService] Opening communication channel as server");
	// Waits up to 30000 ms for the forked app to connect. The handler is attached only after this
	// returns.
	MappedChannel channel = MappedChannel.openAsServer(serverFile, clientFile, 30000);

	System.out.println("[JWService] Initialising message handler");
	new MFMessageHandler(channel, handler);
    }

    /**
     *  Return the default service name of a service that packs the current application
     */
    public static String getDefaultServiceName() {
        // Unlike useFullyQualifiedDefaultServiceName, an empty app name is returned as is here.
        if (JWSystem.getMyAppName() != null) {
            return JWSystem.getMyAppName();
        } else {
            return JWSystem.getAppBundleName();
        }
    }
    /**  
	 Enables service restart after failure on Windows, via the registry. Requires admin credentials to be invoked.
     * @param serviceName name of the service's registry key
     * @param on whether restart to be enabled or disabled
     * @param neverGiveUp whether the third failure action also restarts the service
     */

    public static void setServiceRestartOnFailure(String serviceName, boolean on, boolean neverGiveUp) {

	// Only acts on Windows. Registry errors are printed, not thrown.
	if (OS.isWindows()) {
	    if (on) {
		/* FailureActions value: reset period of 86400 seconds, three actions,
		   restart after 60000 ms twice, then a third action that restarts only when neverGiveUp is set */
		byte[] dat = new byte[] {
		    (byte) 0x80,
		    0x51,

		    0x01,
		    0x00,
		    0x00,
		    0x00,
		    0x00,
		    0x00,
		    0x00,
		    0x00,
		    0x00,
		    0x00,

		    0x03,
		    0x00,
		    0x00,
		    0x00,

		    0x14,
		    0x00,
		    0x00,
		    0x00,

		    0x1,
		    0x00,
		    0x00,
		    0x00,

		    0x60,
		    (byte) 0xea,
		    0x00,
		    0x00,

		    0x01,
		    0x00,
		    0x00,
		    0x00,

		    0x60,
		    (byte) 0xea,
		    0x00,
		    0x00,

		    (byte) (neverGiveUp ? 1 : 0),
		    0x00,
		    0x00,
		    0x00,

		    0x00,
		    0x00,
		    0x00,
		    0x00, 
		};

		try
		{
		    // Written under HKEY_LOCAL_MACHINE, which is why admin rights are required.
		    JWWindowsRegistry.regSetBinary("HKEY_LOCAL_MACHINE","SYSTEM\\CurrentControlSet\\services\\"+serviceName, "FailureActions", dat, "REG_BINARY");
		} catch (Exception x) {x.printStackTrace();}
	    } else {
		
		try {
		    JWWindowsRegistry.deleteValue("HKEY_LOCAL_MACHINE","SYSTEM\\CurrentControlSet\\services\\"+serviceName,"FailureActions");
		} catch (Exception x) {x.printStackTrace();}

		}
	}
    }
    
}
