/*
 * An abstract FragmentActivity base that tracks pause, stop and destroy flags and passes
 * lifecycle, activity-result and permission callbacks to registered ActivityEventHandler objects.
 * Results that no handler claims go to the popup controller, then to the framework. Content view
 * creation can be deferred by preInitContentView, and activity results that arrive before the view
 * is ready are queued and replayed afterwards. The class also drives popups, cancellable timer
 * commands, an in-app billing adapter, video ads with a load timeout, photo selection and a data
 * provider registered with DataBroker. onDestroy cancels or releases these in a fixed order.
 */
package com.qualavik.appframework.base;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;

import androidx.fragment.app.FragmentActivity;

import com.qualavik.appframework.ad.video.OnVideoAdListener;
import com.qualavik.appframework.ad.video.VideoAdAdapter;
import com.qualavik.appframework.analytics.AnalyticsManager;
import com.qualavik.appframework.billing.InAppAdapter;
import com.qualavik.appframework.data.DataBroker;
import com.qualavik.appframework.data.SimpleDataProvider;
import com.qualavik.appframework.pattern.Command;
import com.qualavik.appframework.pattern.DelayedCommand;
import com.qualavik.appframework.pattern.EventDispatcher;
import com.qualavik.appframework.pattern.SimpleOnCommandCompletedListener;
import com.qualavik.appframework.photo.PhotoSelector;
import com.qualavik.appframework.popup.BasePopupController;
import com.qualavik.appframework.popup.CommonPopupHandler;
import com.qualavik.appframework.popup.DialogPopupView;
import com.qualavik.appframework.popup.EditDialogPopupView;
import com.qualavik.appframework.popup.LightPopupView;
import com.qualavik.appframework.popup.LightPopupViewController;
import com.qualavik.appframework.util.AnnotationUtil;
import com.qualavik.appframework.util.FileUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Subclasses supply the layout id, the analytics screen name and initContentView. The
 * InAppAdapterListener implementation is how the billing adapter started by initInAppModule
 * reports back.
 */
public abstract class BaseActivity extends FragmentActivity implements InAppAdapter.InAppAdapterListener
{
    protected boolean isActivityDestroyed;
    /**
     * Paused and stopped start as true, so a new instance reads as not visible until onResume and
     * onStart clear them.
     */
    protected boolean isActivityPaused = true;
    protected boolean isActivityStopped = true;

    /**
     * While true, onActivityResult dispatches at once even when the content view is not ready,
     * instead of queueing the result.
     */
    protected boolean isLoggingIn;
    /**
     * Created lazily by registerActivityEventHandler and set to null in onDestroy. Dispatch loops
     * iterate a copy, so a handler may register or unregister handlers from inside a callback.
     */
    protected ArrayList<ActivityEventHandler> eventHandlers;

    /**
     * Binds the popup controller to this activity and forwards its dismiss notifications to the
     * overridable hooks handleAllPopupDismissed and handleDismissPopupView.
     */
    protected BasePopupController popupController = new BasePopupController()
    {
        @Override
        public BaseActivity getActivity()
        {
            return BaseActivity.this;
        }
        @Override
        protected void handleAllPopupDismissed()
        {
            BaseActivity.this.handleAllPopupDismissed();
        }
        @Override
        protected void handleDismissPopup(LightPopupView popupView)
        {
            BaseActivity.this.handleDismissPopupView(popupView);
        }
    };

    /**
     * Commands listed here are cancelled by clearAllManagedCommands in onDestroy. Timers created
     * by this class remove themselves from the list when they complete.
     */
    protected ArrayList<Command> managedCommands = new ArrayList<Command>();

    /**
     * Set only by executeInitContentView. Until then, onActivityResult queues results in
     * pendingActivityResults.
     */
    protected boolean isContentViewReady;
    /**
     * Holds the onCreate bundle until executeInitContentView, so popup state is restored only
     * after the views exist.
     */
    protected Bundle onCreateBundle;
    protected ArrayList<HashMap<String, Object>> pendingActivityResults;

    /**
     * Written to the saved state under "AF_CPS" and read back from it in onCreate, so a selection
     * in progress survives activity recreation.
     */
    protected PhotoSelector currentPhotoSelector;

    /**
     * Subdirectory of getFilesDir where getTimeBaseFilename creates its files.
     */
    public static final String EXT_PHOTO_BASEPATH = "/extPhoto";

    /**
     * Non-null only between a successful initInAppModule and closeInAppModule. During that time it
     * is also a registered event handler.
     */
    protected InAppAdapter currentInAppAdapter;

    /**
     * Created lazily by createDataProvider, registered with DataBroker, and removed again in
     * onDestroy.
     */
    protected SimpleDataProvider dataProvider;

    ///////////////////// video ad load ///////////////////////////
    protected VideoAdAdapter[] videoAdAdapters;
    /**
     * Non-null while a video ad load is pending. It blocks a second loadVideoAd, gates
     * notifyOnVideoLoaded, and its tag records whether a loading popup was shown.
     */
    protected DelayedCommand videoAdTimerCommand;
    /**
     * One-shot: fireOnVideoAdResult calls it once and then clears it.
     */
    protected OnVideoAdListener onVideAdlistener;

    public boolean isActivityDestroyed()
    {
        return isActivityDestroyed;
    }

    public boolean isActivityPaused()
    {
        return isActivityPaused;
    }

    public boolean isActivityStopped()
    {
        return isActivityStopped;
    }

    public boolean isLoggingIn()
    {
        return isLoggingIn;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        AppInstance.getInstance().callExtModuleHandler("onCreate", this);

        // getVideoAdAdapters returns null by default, which disables every video ad method. Each
        // adapter returned is initialised here and closed in onDestroy.
        this.videoAdAdapters = this.getVideoAdAdapters();
        if(this.videoAdAdapters != null)
        {
            for(VideoAdAdapter videoAdAdapter : this.videoAdAdapters)
            {
                videoAdAdapter.init(this);
            }
        }

        if(savedInstanceState != null)
        {
            // The selector was written by an earlier instance, so it is re-initialised with this
            // new activity before any result for it can arrive.
            this.currentPhotoSelector = savedInstanceState.getParcelable("AF_CPS");
            if(this.currentPhotoSelector != null)
                this.currentPhotoSelector.init(this);

            // Handlers are found among the bundle's values rather than in eventHandlers. Only
            // handlers that stored themselves in the bundle get their state back this way.
            for(String key : savedInstanceState.keySet())
            {
                Object value = savedInstanceState.get(key);
                if(value instanceof ActivityEventHandler)
                    ((ActivityEventHandler)value).handleOnRestoreInstanceState(this, savedInstanceState);
            }
        }

        AnalyticsManager.getInstance().reportScreen(this.getScreenName());

        // The bundle is stashed before the hook runs. If preInitContentView returns false, the
        // subclass must call executeInitContentView later; the stashed bundle and any queued
        // results wait until that call.
        this.onCreateBundle = savedInstanceState;
        if(this.preInitContentView(savedInstanceState))
        {
            this.executeInitContentView();
        }

        // event 10006 closes this activity
        EventDispatcher.getInstance().registerObserver(10006, this.closeActivityListener);
    }

    protected boolean preInitContentView(Bundle savedInstanceState)
    {
        return true;
    }

    protected void executeInitContentView()
    {
        // Makes the method idempotent, so popup state and queued activity results are restored or
        // replayed at most once.
        if(this.isContentViewReady)
            return;

        int layoutId = this.getContentLayoutId();
        // A layout id of 0 means no layout. initContentView is skipped, but the view still counts
        // as ready so results stop being queued.
        if(layoutId != 0)
        {
            this.setContentView(layoutId);
            // The flag is set before initContentView, so an activity result delivered during
            // initialisation is dispatched rather than queued.
            this.isContentViewReady = true;

            this.initContentView();
        }
        else
        {
            this.isContentViewReady = true;
        }

        if(this.onCreateBundle != null)
            this.popupController.onCreateInstanceState(this.onCreateBundle);
        this.onCreateBundle = null;

        // Runs before the queued results are replayed, so subclass setup is complete when they
        // arrive.
        this.postInitContentView();

        // Results are replayed in arrival order through onActivityResult. isContentViewReady is
        // now true, so they go straight to dispatch. The stored Integer codes are unboxed back to
        // int.
        if(this.pendingActivityResults != null)
        {
            for(HashMap<String, Object> activityResultInfo : this.pendingActivityResults)
            {
                this.onActivityResult((Integer)activityResultInfo.get("requestCode"), (Integer)activityResultInfo.get("resultCode"), (Intent)activityResultInfo.get("data"));
            }
            this.pendingActivityResults = null;
        }
    }

    /**
     * Return 0 to have no layout; see executeInitContentView.
     */
    protected abstract int getContentLayoutId();
    /**
     * Reported to AnalyticsManager once per onCreate.
     */
    protected abstract String getScreenName();

    protected void postInitContentView()
    {

    }

    protected abstract void initContentView();

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Event handlers save first, then the photo selector, then the popup controller.
        if(this.eventHandlers != null)
        {
            ArrayList<ActivityEventHandler> tempList = new ArrayList<ActivityEventHandler>(this.eventHandlers);
            for(ActivityEventHandler eventHandler : tempList)
            {
                eventHandler.handleOnSaveInstanceState(this, outState);
            }
        }

        if(this.currentPhotoSelector != null)
            outState.putParcelable("AF_CPS", this.currentPhotoSelector);

        this.popupController.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Cleared after super.onResume, so handlers notified next see the activity as resumed.
        this.isActivityPaused = false;

        if(eventHandlers != null)
        {
            ArrayList<ActivityEventHandler> tempList = new ArrayList<ActivityEventHandler>(eventHandlers);
            for(ActivityEventHandler eventHandler : tempList)
            {
                eventHandler.handleOnResume(this);
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Set before handlers run, so they observe the paused state.
        this.isActivityPaused = true;

        if(eventHandlers != null)
        {
            ArrayList<ActivityEventHandler> tempList = new ArrayList<ActivityEventHandler>(eventHandlers);
            for(ActivityEventHandler eventHandler : tempList)
            {
                eventHandler.handleOnPause(this);
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        this.isActivityStopped = false;

        // External module handlers hear onStart before the registered event handlers do.
        AppInstance.getInstance().callExtModuleHandler("onStart", this);

        if(this.eventHandlers != null)
        {
            ArrayList<ActivityEventHandler> tempList = new ArrayList<ActivityEventHandler>(this.eventHandlers);
            for(ActivityEventHandler eventHandler : tempList)
            {
                eventHandler.handleOnStart(this);
            }
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        this.isActivityStopped = true;

        AppInstance.getInstance().callExtModuleHandler("onStop", this);

        if(eventHandlers != null)
        {
            ArrayList<ActivityEventHandler> tempList = new ArrayList<ActivityEventHandler>(eventHandlers);
            for(ActivityEventHandler eventHandler : tempList)
            {
                eventHandler.handleOnStop(this);
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back is consumed whenever any popup is open, even one that is not cancellable. The
        // activity only handles back itself when no popup remains.
        if(this.tryDismissPopupView())
            return;

        super.onBackPressed();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // A pending video ad load is stopped before the destroyed flag turns stopLoadVideoAd off.
        this.stopLoadVideoAd();
        this.isActivityDestroyed = true;
        // Popups are dismissed after the destroyed flag is set, so any later stopLoadVideoAd call
        // returns early.
        this.popupController.dismissAllPopupView();

        if(this.videoAdAdapters != null)
        {
            for(VideoAdAdapter videoAdAdapter : this.videoAdAdapters)
            {
                videoAdAdapter.close(this);
            }
            this.videoAdAdapters = null;
        }
        // Dropping the listener means an adapter callback arriving after destruction reports to
        // nobody.
        this.onVideAdlistener = null;

        if(this.eventHandlers != null)
        {
            ArrayList<ActivityEventHandler> tempList = new ArrayList<ActivityEventHandler>(this.eventHandlers);
            for(ActivityEventHandler eventHandler : tempList)
            {
                eventHandler.handleOnDestroy(this);
            }
        }

        // The billing adapter is still in eventHandlers at this point, so it has already received
        // handleOnDestroy. closeInAppModule unregisters it, then closes it.
        this.closeInAppModule();
        this.clearAllManagedCommands();
        this.closeCurrentPhotoSelector();

        // Cleared after the in-app adapter is unregistered. A later registerActivityEventHandler
        // would create a fresh list.
        this.eventHandlers = null;
        this.destoryDataProvider();

        // Removing the close-event observer last keeps finish reachable through event 10006 for
        // the whole teardown.
        EventDispatcher.getInstance().unregisterObserver(10006, this.closeActivityListener);
    }

    ////////////////////////// popup //////////////////////////
    public LightPopupViewController getPopupController()
    {
        return this.popupController;
    }

    /**
     * Returns true whenever a popup exists, but dismisses only the top one and only if it is
     * cancellable. For example, a non-cancellable loading popup stays open while back presses are
     * still swallowed.
     */
    public boolean tryDismissPopupView()
    {
        if(this.popupController.hasPopupView())
        {
            if(this.popupController.isCancellable())
            {
                this.popupController.dismissTopPopupView();
            }

            return true;
        }

        return false;
    }

    protected void handleAllPopupDismissed()
    {
    }

    protected void handleDismissPopupView(LightPopupView popupView)
    {
    }

    /**
     * Null-guarded because the field is protected and could be replaced by a subclass.
     */
    public LightPopupView getLoadingPopupView()
    {
        if(this.popupController != null)
            return this.popupController.getLoadingPopupView();
        else
            return null;
    }

    /**
     * Finishes the activity on any dispatch of the event it is registered for, ignoring the event
     * data.
     */
    protected EventDispatcher.OnEventDispatchedListener closeActivityListener = new EventDispatcher.OnEventDispatchedListener()
    {
        @Override
        public void onEventDispatched(int aEventType, Object aData)
        {
            BaseActivity.this.finish();
        }
    };

    /**
     * Builds an ACTION_VIEW intent for the parsed URL, and adds FLAG_ACTIVITY_NEW_TASK when
     * forExternalPackage is set. Any Throwable from startActivity, such as no activity able to
     * handle the URL, is logged and reported as false.
     */
    public boolean openUrl(String url, boolean forExternalPackage)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if(forExternalPackage)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(url));

        try
        {
            this.startActivity(intent);
            return true;
        }
        catch(Throwable e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Shows a loading popup built by the app's CommonPopupHandler. It stays until
     * hideLoadingPopupView or getLoadingPopupView().dismiss() is called.
     */
    public void showLoadingPopupView()
    {
        CommonPopupHandler popupHandler = AppInstance.getInstance().getCommonPopupHandler();
        popupHandler.createLoadingPopupView(this).show();
    }

    public void showLoadingPopupView(int autoCloseTime)
    {
        CommonPopupHandler popupHandler = AppInstance.getInstance().getCommonPopupHandler();
        popupHandler.createLoadingPopupView(this).show();

        // autoCloseTime goes to DelayedCommand unchanged. The command is managed, so onDestroy
        // cancels it if it has not fired; otherwise on completion it removes itself and hides the
        // loading popup.
        DelayedCommand autoCloseCommand = new DelayedCommand(autoCloseTime);
        this.addManagedCommand(autoCloseCommand);
        autoCloseCommand.setOnCommandResult(new Command.OnCommandCompletedListener()
        {
            @Override
            public void onCommandCompleted(Command aCommand)
            {
                BaseActivity.this.removeManagedCommand(aCommand);
                BaseActivity.this.hideLoadingPopupView();
            }
        });
        autoCloseCommand.execute();
    }

    /**
     * Does nothing when the popup controller reports no loading popup.
     */
    public void hideLoadingPopupView()
    {
        LightPopupView loadingPopup = this.getLoadingPopupView();
        if(loadingPopup == null)
            return;

        loadingPopup.dismiss();
    }

    public DialogPopupView showMessage(String message)
    {
        CommonPopupHandler popupHandler = AppInstance.getInstance().getCommonPopupHandler();
        // Dialogs use the application context and the shared popup controller. Message dialogs
        // pass true to getDefaultDialogType, and the confirm variants pass false.
        DialogPopupView popupView = new DialogPopupView(this.getApplicationContext(), this.popupController, popupHandler.getDefaultDialogType(true), null, message, null, null, null);
        popupView.show();

        return popupView;
    }

    public DialogPopupView showMessage(String title, String message)
    {
        CommonPopupHandler popupHandler = AppInstance.getInstance().getCommonPopupHandler();
        DialogPopupView popupView = new DialogPopupView(this.getApplicationContext(), this.popupController, popupHandler.getDefaultDialogType(true), title, message, null, null, null);
        popupView.show();

        return popupView;
    }

    public DialogPopupView showMessage(String message, DialogInterface.OnClickListener positiveListener)
    {
        CommonPopupHandler popupHandler = AppInstance.getInstance().getCommonPopupHandler();
        DialogPopupView popupView = new DialogPopupView(this.getApplicationContext(), this.popupController, popupHandler.getDefaultDialogType(true), null, message, positiveListener, null, null);
        popupView.show();

        return popupView;
    }

    public DialogPopupView showMessage(String title, String message, DialogInterface.OnClickListener positiveListener)
    {
        CommonPopupHandler popupHandler = AppInstance.getInstance().getCommonPopupHandler();
        DialogPopupView popupView = new DialogPopupView(this.getApplicationContext(), this.popupController, popupHandler.getDefaultDialogType(true), title, message, positiveListener, null, null);
        popupView.show();

        return popupView;
    }

    /**
     * Same as the title-and-listener variant, but the caller picks the dialog type instead of the
     * handler's default.
     */
    public DialogPopupView showMessage(String title, String message, DialogInterface.OnClickListener positiveListener, int dialogType)
    {
        DialogPopupView popupView = new DialogPopupView(this.getApplicationContext(), this.popupController, dialogType, title, message, positiveListener, null, null);
        popupView.show();

        return popupView;
    }

    public DialogPopupView showConfirmMessage(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener)
    {
        CommonPopupHandler popupHandler = AppInstance.getInstance().getCommonPopupHandler();
        DialogPopupView popupView = new DialogPopupView(this.getApplicationContext(), this.popupController, popupHandler.getDefaultDialogType(false), null, message, positiveListener, negativeListener, null);
        popupView.show();

        return popupView;
    }

    public DialogPopupView showMessage(String title, String message, DialogInterface.OnClickListener positiveListener, int dialogType, int reserved, Object aData)
    {
        DialogPopupView popupView = new DialogPopupView(this.getApplicationContext(), this.popupController, dialogType, title, message, positiveListener, null, null);
        popupView.show();

        return popupView;
    }

    public DialogPopupView showConfirmMessage(String title, String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener)
    {
        CommonPopupHandler popupHandler = AppInstance.getInstance().getCommonPopupHandler();
        DialogPopupView popupView = new DialogPopupView(this.getApplicationContext(), this.popupController, popupHandler.getDefaultDialogType(false), title, message, positiveListener, negativeListener, null);
        popupView.show();

        return popupView;
    }

    public DialogPopupView showConfirmMessage(String title, String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener, int dialogType)
    {
        DialogPopupView popupView = new DialogPopupView(this.getApplicationContext(), this.popupController, dialogType, title, message, positiveListener, negativeListener, null);
        popupView.show();

        return popupView;
    }

    /**
     * The only variant that passes a neutral listener. All other variants pass null for the
     * buttons they omit.
     */
    public DialogPopupView showConfirmMessage(String title, String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener, DialogInterface.OnClickListener neutralListener, int dialogType)
    {
        DialogPopupView popupView = new DialogPopupView(this.getApplicationContext(), this.popupController, dialogType, title, message, positiveListener, negativeListener, neutralListener);
        popupView.show();

        return popupView;
    }

    public EditDialogPopupView showEditMessage(String title, String message, String hint, String defaultText, EditDialogPopupView.OnEditDialogPopupResult aResultListener)
    {
        CommonPopupHandler popupHandler = AppInstance.getInstance().getCommonPopupHandler();
        // The constructor takes defaultText before hint, the reverse of this method's parameter
        // order. editType defaults to 0 and the data to null.
        EditDialogPopupView popupView = new EditDialogPopupView(this.getApplicationContext(), this.popupController, popupHandler.getDefaultEditDialogType(), title, message, defaultText, hint, aResultListener, 0, null);
        popupView.show();

        return popupView;
    }

    public EditDialogPopupView showEditMessage(String title, String message, String hint, String defaultText, EditDialogPopupView.OnEditDialogPopupResult aResultListener, int dialogType)
    {
        EditDialogPopupView popupView = new EditDialogPopupView(this.getApplicationContext(), this.popupController, dialogType, title, message, defaultText, hint, aResultListener, 0, null);
        popupView.show();

        return popupView;
    }

    public EditDialogPopupView showEditMessage(String title, String message, String hint, String defaultText, EditDialogPopupView.OnEditDialogPopupResult aResultListener, int dialogType, int editType, Object aData)
    {
        EditDialogPopupView popupView = new EditDialogPopupView(this.getApplicationContext(), this.popupController, dialogType, title, message, defaultText, hint, aResultListener, editType, aData);
        popupView.show();

        return popupView;
    }

    /**
     * Duplicates are not filtered, so a handler registered twice receives each callback twice.
     */
    public void registerActivityEventHandler(ActivityEventHandler aEventHandler)
    {
        if(this.eventHandlers == null)
            this.eventHandlers = new ArrayList<ActivityEventHandler>();

        this.eventHandlers.add(aEventHandler);
    }

    public void unregisterActivityEventHandler(ActivityEventHandler aEventHandler)
    {
        if(this.eventHandlers == null)
            return;

        // ArrayList.remove removes only the first occurrence of a handler registered more than
        // once.
        this.eventHandlers.remove(aEventHandler);
    }

    /**
     * Message codes other than the two handled below are ignored.
     */
    public void notifyActivityEventHandlerMessage(int messageCode, Object aData)
    {
        switch(messageCode)
        {
            // Success is derived only from aData being non-null, and the data is cast to
            // Parcelable[]. With no current selector the result is dropped.
            case 1001:
                // album load result
                if(this.currentPhotoSelector != null)
                    this.handleOnSelectPhotoAlbumResult(this.currentPhotoSelector.getReqId(), aData != null, (Parcelable[])aData);
                break;
            case 1000:
                // photo load result
                this.handlePhotoLoaderResult(aData);
                break;
        }
    }

    protected boolean handleOnSelectPhotoAlbumResult(int reqId, boolean success, Parcelable[] results)
    {
        return false;
    }

    protected void handlePhotoLoaderResult(Object aData)
    {
        // Results arriving after the selector was closed are ignored.
        if(this.currentPhotoSelector == null)
            return;

        Uri[] uris = (Uri[])aData;

        // A null or empty array is reported as a failure with null URIs.
        if(aData == null || uris == null || uris.length <= 0)
        {
            this.handleOnSelectPhotoResult(this.currentPhotoSelector, this.currentPhotoSelector.getReqId(), false, null);
            return;
        }

        Uri newUris[] = null;
        int newUriCount = 0;

        for(Uri uri : uris)
        {
            String uriStr = uri.toString();

            String decodedPath = null;

            // Looks for a percent-encoded content URI embedded inside the returned URI string.
            // Only that tail is URL-decoded.
            int contentPathBasePos = uriStr.indexOf("content%3A%2F%2F");
            if(contentPathBasePos != -1)
            {
                try
                {
                    decodedPath = URLDecoder.decode(uriStr.substring(contentPathBasePos), "UTF-8");
                }
                catch(UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                    decodedPath = null;
                }
            }

            // Example: a URI containing
            // "content%3A%2F%2Fmedia%2Fexternal%2Fimages%2Fmedia%2F42%2FORIGINAL" decodes to
            // ".../media/42/ORIGINAL". The slash after 42 ends the id, so the rebuilt URI is
            // EXTERNAL_CONTENT_URI with "42" appended. Without that trailing slash the URI is
            // skipped.
            if(decodedPath != null && decodedPath.startsWith("content://media/external/images/media/"))
            {
                int numEnd = decodedPath.indexOf('/', "content://media/external/images/media/".length());
                if(numEnd != -1)
                {
                    String numStr = decodedPath.substring("content://media/external/images/media/".length(), numEnd);

                    Uri newUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, numStr);

                    // The array is sized to the input length and trimmed to newUriCount below.
                    if(newUris == null)
                        newUris = new Uri[uris.length];

                    newUris[newUriCount++] = newUri;
                }
            }
        }

        // If no URI matched the embedded form, the original URIs are passed through unchanged,
        // still with success true.
        if(newUris != null)
        {
            this.handleOnSelectPhotoResult(this.currentPhotoSelector, this.currentPhotoSelector.getReqId(), true, Arrays.copyOf(newUris, newUriCount));
        }
        else
        {
            this.handleOnSelectPhotoResult(this.currentPhotoSelector, this.currentPhotoSelector.getReqId(), true, uris);
        }
    }

    /**
     * Builds a unique path under the app's files dir from the current time in milliseconds plus
     * the extension from FileUtil.extractFileExt. If the name is taken it tries the next
     * millisecond: for a start value of 1000 with 1000 taken, the result uses 1001. The file
     * itself is not created here.
     */
    public static String getTimeBaseFilename(Context context, String filename)
    {
        long timeValue = System.currentTimeMillis();

        String ext = FileUtil.extractFileExt(filename, "");

        String basePath = context.getFilesDir() + EXT_PHOTO_BASEPATH;
        FileUtil.makeDirectory(basePath);

        String outFileName;
        do
        {
            outFileName = basePath + "/" + timeValue + ext;

            timeValue++;
        }while(FileUtil.fileExists(outFileName));

        return outFileName;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results are queued only before the content view is ready, and not while logging in.
        // executeInitContentView replays them.
        if(!this.isContentViewReady && !this.isLoggingIn)
        {
            if(pendingActivityResults == null)
                pendingActivityResults = new ArrayList<HashMap<String, Object>>();

            HashMap<String, Object> activityResultInfo = new HashMap<String, Object>();
            activityResultInfo.put("requestCode", requestCode);
            activityResultInfo.put("resultCode", resultCode);
            activityResultInfo.put("data", data);
            pendingActivityResults.add(activityResultInfo);

            return;
        }

        boolean handled = false;

        if(this.eventHandlers != null)
        {
            ArrayList<ActivityEventHandler> tempList = new ArrayList<ActivityEventHandler>(this.eventHandlers);
            // The first handler returning true stops dispatch. Later handlers, the popup
            // controller and the framework never see the result.
            for(ActivityEventHandler handler : tempList)
            {
                if(handler.handleOnActivityResult(this, requestCode, resultCode, data))
                {
                    handled = true;
                    break;
                }
            }
        }

        if(!handled)
        {
            if(! this.popupController.handleOnActivityResult(requestCode, resultCode, data))
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * True if any listed permission is not granted. An empty array yields false.
     */
    public boolean needRequestPermissions(String[] permissions)
    {
        ArrayList<String> lackPermissions = new ArrayList<String>();
        for(String permission : permissions)
        {
            if(this.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                lackPermissions.add(permission);
        }

        return lackPermissions.size() > 0;
    }

    /**
     * Requests only the missing permissions and returns true. When all are granted it makes no
     * request and returns false, so the caller should proceed directly. For example, with CAMERA
     * granted and one other permission missing, only the other one is requested.
     */
    public boolean requestPermissions(int requestCode, String[] permissions)
    {
        ArrayList<String> lackPermissions = new ArrayList<String>();
        for(String permission : permissions)
        {
            if(this.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                lackPermissions.add(permission);
        }

        if(lackPermissions.size() == 0)
            return false;

        this.requestPermissions(lackPermissions.toArray(new String[0]), requestCode);
        return true;
    }

    /**
     * Uses the same chain as onActivityResult: the first handler that claims the result, then the
     * popup controller, then the framework.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        boolean handled = false;

        if(this.eventHandlers != null)
        {
            ArrayList<ActivityEventHandler> tempList = new ArrayList<ActivityEventHandler>(this.eventHandlers);
            for(ActivityEventHandler eventHandler : tempList)
            {
                if(eventHandler.handleOnRequestPermissionsResult(this, requestCode, permissions, grantResults))
                {
                    handled = true;
                    break;
                }
            }
        }

        if(!handled)
        {
            if(! this.popupController.handleOnRequestPermissionsResult(requestCode, permissions, grantResults))
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public boolean initInAppModule(String extra, boolean showLoading, int mode)
    {
        // Only one adapter can be active; a second call fails until closeInAppModule.
        if(this.currentInAppAdapter != null)
            return false;

        // The loading popup is shown regardless of showLoading, which is only passed on to the
        // adapter. onInAppAdapterInitResult hides it.
        this.showLoadingPopupView();

        this.currentInAppAdapter = AppInstance.getInstance().getInAppAdapter();
        boolean result = this.currentInAppAdapter.initAdapter(this, extra, mode, showLoading, this);
        // On success the adapter is registered as an event handler, so it receives activity
        // results and lifecycle callbacks.
        if(result)
        {
            this.registerActivityEventHandler(this.currentInAppAdapter);
        }
        else
        {
            this.currentInAppAdapter = null;
        }

        return result;
    }

    /**
     * Safe to call repeatedly; it does nothing when no adapter is active.
     */
    public void closeInAppModule()
    {
        if(this.currentInAppAdapter == null)
            return;

        this.unregisterActivityEventHandler(this.currentInAppAdapter);
        this.currentInAppAdapter.closeAdapter();
        this.currentInAppAdapter = null;
    }

    public InAppAdapter getCurrentInAppAdapter()
    {
        return this.currentInAppAdapter;
    }

    /**
     * The init result hides the loading popup shown by initInAppModule, then forwards to the popup
     * controller.
     */
    @Override
    public void onInAppAdapterInitResult(InAppAdapter aAdapter, InAppAdapter.InAppState aState)
    {
        this.hideLoadingPopupView();

        this.popupController.onInAppAdapterInitResult(aAdapter, aState);
    }

    @Override
    public void onInAppAdapterDisconnected(InAppAdapter aAdapter)
    {
    }

    @Override
    public void onInAppAdapterInventoryResult(InAppAdapter aAdapter, boolean success)
    {
        this.popupController.onInAppAdapterInventoryResult(aAdapter, success);
    }

    @Override
    public void onInAppAdapterPurchaseResult(InAppAdapter aAdapter, boolean success)
    {
        this.popupController.onInAppAdapterPurchaseResult(aAdapter, success);
    }

    @Override
    public void onInAppAdapterAcknowledgeResult(InAppAdapter aAdapter, boolean success)
    {

    }

    @Override
    public void onInAppAdapterConsumeResult(InAppAdapter aAdapter, boolean success)
    {
        this.popupController.onInAppAdapterConsumeResult(aAdapter, success);
    }

    public void addManagedCommand(Command command)
    {
        this.managedCommands.add(command);
    }

    public void removeManagedCommand(Command command)
    {
        this.managedCommands.remove(command);
    }

    // 중복 되지 않는 태그 값을 사용해야 함
    public void removeManagedCommandWithTag(int tag)
    {
        // Iterates a copy because removeManagedCommand changes the list. Every matching command is
        // cancelled and removed, not just the first.
        ArrayList<Command> tempList = new ArrayList<Command>(this.managedCommands);
        for(Command command : tempList)
        {
            if(command.getTag() == tag)
            {
                command.cancel();
                this.removeManagedCommand(command);
            }
        }
    }

    /**
     * Returns the first command with the tag, or null.
     */
    public Command findManagedCommand(int tag)
    {
        for(Command command : this.managedCommands)
        {
            if(command.getTag() == tag)
            {
                return command;
            }
        }

        return null;
    }

    /**
     * Each command is cancelled, then the list is emptied in one step.
     */
    public void clearAllManagedCommands()
    {
        for(Command command : this.managedCommands)
        {
            command.cancel();
        }

        this.managedCommands.clear();
    }

    /**
     * A tag of 0 means untagged, and such timers never replace each other. A non-zero tag cancels
     * any managed command with the same tag first. For example, calling with tag 7 twice leaves
     * only the second timer.
     */
    public void addManagedTimer(long timerInterval, int tag, Object aData, Command.OnCommandCompletedListener listener)
    {
        if(tag != 0)
        {
            this.removeManagedCommandWithTag(tag);
        }

        DelayedCommand timerCommand = new DelayedCommand(timerInterval);
        this.addManagedCommand(timerCommand);
        // The caller's listener travels in the wrapper's data field. The command leaves the
        // managed list before the listener runs, so the listener may start a new timer with the
        // same tag.
        timerCommand.setOnCommandResult(new SimpleOnCommandCompletedListener(listener) {
            @Override
            public void onCommandCompleted(Command aCommand)
            {
                BaseActivity.this.removeManagedCommand(aCommand);
                Command.OnCommandCompletedListener listener = (Command.OnCommandCompletedListener)data;
                // Clearing the field drops the reference to the caller's listener once the timer
                // has fired.
                data = null;
                listener.onCommandCompleted(aCommand);
            }
        });
        timerCommand.setTag(tag);
        // aData is attached to the command, so the listener can read it from the command it
        // receives.
        timerCommand.setData(aData);
        timerCommand.execute();
    }

    /////////////////////////// video ad load //////////////////////////
    protected VideoAdAdapter[] getVideoAdAdapters()
    {
        // Returning null or an empty array disables video ads; loadVideoAd, canShowVideoAd and
        // showVideoAd then return false.
        return null;
    }
    public boolean loadVideoAd(boolean showLoading)
    {
        return this.loadVideoAd(showLoading, null);
    }
    /**
     * Returns false if a load is pending, no adapters exist, or the selected adapter refuses
     * loadAd. The listener is stored only after loadAd succeeds. Otherwise a timeout timer starts,
     * and the result arrives through notifyOnVideoLoaded or the timeout.
     */
    public boolean loadVideoAd(boolean showLoading, OnVideoAdListener listener)
    {
        if(this.videoAdTimerCommand != null)
            return false;

        if(this.videoAdAdapters == null || this.videoAdAdapters.length == 0)
            return false;

        VideoAdAdapter videoAdAdapter = this.selectVideoAdAdapter();

        if(! videoAdAdapter.loadAd())
            return false;

        this.onVideAdlistener = listener;

        this.videoAdTimerCommand = new DelayedCommand(this.getVideoAdTimeout());
        // Tag 1 records that a loading popup was shown, so clearVideoAdTimer knows to hide it.
        this.videoAdTimerCommand.setTag(showLoading ? 1 : 0);
        // On timeout the listener hears "not rewarded" before the load is stopped. stopLoadVideoAd
        // then clears the timer and tells the adapter to stop.
        this.videoAdTimerCommand.setOnCommandResult(new Command.OnCommandCompletedListener()
        {
            @Override
            public void onCommandCompleted(Command aCommand)
            {
                BaseActivity.this.fireOnVideoAdResult(false);
                BaseActivity.this.stopLoadVideoAd();
            }
        });
        this.videoAdTimerCommand.execute();

        if(showLoading)
            this.showLoadingPopupView();

        return true;
    }
    /**
     * Load, stop, canShow and show all call this, so an override should return the same adapter
     * for one load-and-show sequence.
     */
    protected VideoAdAdapter selectVideoAdAdapter()
    {
        return this.videoAdAdapters[0];
    }

    /**
     * Passed to DelayedCommand as the load timeout.
     */
    protected long getVideoAdTimeout()
    {
        return 15000;
    }
    protected void clearVideoAdTimer()
    {
        if(this.videoAdTimerCommand != null)
        {
            this.videoAdTimerCommand.cancel();
            // The popup is hidden only if loadVideoAd showed it.
            if(this.videoAdTimerCommand.getTag() == 1)
                this.hideLoadingPopupView();
            this.videoAdTimerCommand = null;
        }
    }

    public void stopLoadVideoAd()
    {
        // After destruction, or with no load pending, stopping does nothing and the adapter is not
        // called.
        if(this.isActivityDestroyed)
            return;

        if(this.videoAdTimerCommand == null)
            return;

        this.clearVideoAdTimer();

        VideoAdAdapter videoAdAdapter = this.selectVideoAdAdapter();
        videoAdAdapter.stopLoadAd();
    }

    public boolean canShowVideoAd()
    {
        if(this.videoAdAdapters == null || this.videoAdAdapters.length == 0)
            return false;

        VideoAdAdapter videoAdAdapter = this.selectVideoAdAdapter();
        return videoAdAdapter.canShowAd();
    }
    public boolean showVideoAd()
    {
        if(this.videoAdAdapters == null || this.videoAdAdapters.length == 0)
            return false;

        VideoAdAdapter videoAdAdapter = this.selectVideoAdAdapter();
        return videoAdAdapter.showAd();
    }

    /**
     * Ignored when no load is pending, for example after the timeout already fired. On success the
     * ad is shown and the listener is kept until notifyOnVideoDismissed; on failure it is told
     * "not rewarded".
     */
    public void notifyOnVideoLoaded(VideoAdAdapter caller, boolean success)
    {
        if(this.videoAdTimerCommand == null)
            return;

        this.clearVideoAdTimer();

        if(success)
        {
            this.showVideoAd();
        }
        else
        {
            this.fireOnVideoAdResult(false);
        }
    }

    /**
     * Reports the rewarded flag through the one-shot listener; a second dismiss notification
     * reports nothing.
     */
    public void notifyOnVideoDismissed(VideoAdAdapter caller, boolean rewarded)
    {
        this.fireOnVideoAdResult(rewarded);
    }

    protected void fireOnVideoAdResult(boolean rewarded)
    {
        if(this.onVideAdlistener == null)
            return;

        this.onVideAdlistener.onVideoAdResult(rewarded);
        this.onVideAdlistener = null;
    }

    /////////////////////////// photo ////////////////////////////
    public void selectPhotoFromAlbum(PhotoSelector photoSelector)
    {
        // Any previous selector is closed first. The result comes back through
        // notifyActivityEventHandlerMessage.
        this.closeCurrentPhotoSelector();

        this.currentPhotoSelector = photoSelector;
        this.currentPhotoSelector.init(this);

        this.currentPhotoSelector.selectPhotoFromAlbum(this);
    }

    /**
     * Same flow as the album variant, with the target filename passed to the selector.
     */
    public void selectPhotoFromCamera(PhotoSelector photoSelector, String filename)
    {
        this.closeCurrentPhotoSelector();

        this.currentPhotoSelector = photoSelector;
        this.currentPhotoSelector.init(this);

        this.currentPhotoSelector.selectPhotoFromCamera(this, filename);
    }

    public void closeCurrentPhotoSelector()
    {
        if(this.currentPhotoSelector == null)
            return;

        this.currentPhotoSelector.close(this);
        this.currentPhotoSelector = null;
    }

    /**
     * By default the result goes only to the popup controller. Subclasses override this to consume
     * photo results themselves.
     */
    protected boolean handleOnSelectPhotoResult(PhotoSelector photoSelector, int requestId, boolean success, Uri[] photoUris)
    {
        boolean handled = false;

        if(this.popupController.handleOnSelectPhotoResult(photoSelector, requestId, success, photoUris))
            handled = true;

        return handled;
    }

    /////////////////////// data binding //////////////////////////
    protected void connectDataBinds()
    {
        // Ensures the provider exists before AnnotationUtil connects this activity's bindings to
        // it.
        this.createDataProvider();

        AnnotationUtil.connectDataBinds(this, this.dataProvider);
    }

    /**
     * Idempotent: the provider is created and registered with DataBroker at most once until
     * destoryDataProvider.
     */
    protected void createDataProvider()
    {
        if(this.dataProvider == null)
        {
            this.dataProvider = new SimpleDataProvider();
            DataBroker.getInstance().addDataProvider(this.dataProvider);
        }
    }

    /**
     * Unregisters from DataBroker before dropping the field, so a later createDataProvider
     * registers a fresh provider.
     */
    protected void destoryDataProvider()
    {
        if(this.dataProvider != null)
        {
            DataBroker.getInstance().removeDataProvider(this.dataProvider);
            this.dataProvider = null;
        }
    }
}
