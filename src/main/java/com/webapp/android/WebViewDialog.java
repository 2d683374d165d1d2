package com.webapp.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class WebViewDialog extends Dialog {
    
    // Serialized key constants.
    public static final String PREFS_LAST_URL = "lastUrl";
    public static final String PREFS_LAST_HOMEURL = "lastHomeUrl";
    public static final String PREFS_LAST_VERSION = "lastVersion";
    public static final String PREFS_TIMEOUT = "webTimeout";
    
    public interface OnNativeInputCompleteListener {
        public void onComplete(EditText te);
    }

    
    // Members.
    /** To hold instance state when the orientation of the app changes. **/
    protected static Bundle savedState = null;

    /** The URL intended to be shown in this dialog. */
    protected String _url = null;
    protected byte[] _postData = null;
    
    /** The original page title */
    protected CharSequence _title = null;
    
    protected Date loadStart = null;
    protected Date loadUpdated = null;  // Last received data.
    protected Date loadFinished = null;
    protected String loadStartUrl = null;
    protected long loadTimeout = 0;
    
    // Store a callback to execute when enter is hit from the native input view
    protected OnNativeInputCompleteListener onNativeInputComplete = null;
    
    /**
     * Contains the app specific JavaScript interfaces.
     */
    protected HashMap<String,Object> _javascriptInterfaces = new HashMap<String,Object>();
    
    protected Runnable onShowRunnable = null;
    
    /** Tracks whether the onShow event has occurred. */
    protected boolean trackShowing = false;
    
    protected boolean backProcessed = false;
    protected CountDownLatch backCountdown = null;
    
    public WebViewDialog( Context context ) {
        this(context, null);
    }

    
    public WebViewDialog( Context context, HashMap<String,Object> javascriptInterfaces ) {
        super( context, R.style.FullScreenDialog );

        // Do not show the title bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        loadTimeout = WebAppActivity.getPreferenceLong(PREFS_TIMEOUT, 30000L);

        // Add to our existing interface... likely a newer fragment.
        if( null != javascriptInterfaces )
            this._javascriptInterfaces.putAll(javascriptInterfaces);
        
        this.setContentView( R.layout.web_dialog );
        this.setCancelable( false );
        
        // Default title to be replaced by whatever is loaded in the page.
        this.setTitle(R.string.app_name);
    }

    
    @Override
    public void onRestoreInstanceState( Bundle savedInstanceState ) {
        super.onRestoreInstanceState( savedInstanceState );
        
        // Restore the web view.
        if ( null != savedInstanceState ) {
            WebView webView = this.getWebView();
            if ( null != webView ) {
                webView.restoreState( savedInstanceState );
            }
        }
    }
    
    
    @Override
    public Bundle onSaveInstanceState() {
        Bundle savedInstanceState = super.onSaveInstanceState();
        if ( null == savedInstanceState ) savedInstanceState = new Bundle();
        
        // Save off the web view state.
        WebView webView = this.getWebView();
        if ( null != webView ) {
            webView.saveState( savedInstanceState );
        }
        
        return savedInstanceState;
    }
    
    
    @Override
    @SuppressLint("NewApi")
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        
        // Set the cookies data to the default URL. This should properly restore sessions in all cases.
        this.updateCookies();

        final PullToRefreshWebView pullView = this.getPullToRefreshWebView();
        final WebView webview = this.getWebView();
        // Restore previous state
        if ( null == savedInstanceState && null != WebViewDialog.savedState ) savedInstanceState = WebViewDialog.savedState;
        if ( null != savedInstanceState && null != webview.restoreState( savedInstanceState ) );  // Whether it succeeds or fails, let the onPageStart handle it.
        
        webview.setFocusable( true );
        webview.setFocusableInTouchMode( true );
        webview.setBackgroundColor(0);

        if (null != pullView) {
            pullView.setMode( PullToRefreshBase.Mode.DISABLED );
            pullView.setMode( PullToRefreshBase.Mode.PULL_FROM_START );
            pullView.setOnRefreshListener( new PullToRefreshBase.OnRefreshListener<WebView>() {
                public void onRefresh(PullToRefreshBase<WebView> refreshView) {
                    refreshView.getRefreshableView().reload();
                    pullView.onRefreshComplete();
                }
            });
        }
        
        webview.requestFocus( View.FOCUS_DOWN );
        
        // Handle touch events.
        final GestureDetector g = new GestureDetector( this.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp( MotionEvent e ) {
                // Hide the native text input if shown at the event of an up.
                WebViewDialog.this.hideNativeKeyboard();

                return false;
            }
        });
        
        webview.setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch( View view, MotionEvent event ) {
                if ( !webview.hasFocus() ) {
                    webview.requestFocus( View.FOCUS_DOWN );
                }

                // Need to redraw after touch event.
                WebViewDialog.this.redraw();

                return g.onTouchEvent( event );
            }
        });
        
        webview.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                WebViewDialog.this.redraw();  // Redraw after any resize.
            }
        });
        
        webview.setOnFocusChangeListener( new View.OnFocusChangeListener() {
            public void onFocusChange( View v, boolean hasFocus ) {
                // Force a redraw after changing focus.
                WebViewDialog.this.redraw();
            }
        });
        
        // JavaScript must be ON, else this app is less than worthless.
        final WebSettings settings = webview.getSettings();
        settings.setJavaScriptEnabled( true );
        settings.setBuiltInZoomControls( false );
        settings.setSupportZoom( false );
        
        // Caching. We'll feed the app data offline too.
        settings.setDefaultTextEncodingName( "utf-8" );
        settings.setDomStorageEnabled( true );
        String cachePath = this.getContext().getApplicationContext().getCacheDir().getAbsolutePath();
        settings.setAppCachePath( cachePath );
        settings.setAppCacheEnabled( true );
        settings.setAllowFileAccess( true );
        settings.setNeedInitialFocus( false );
        settings.setDatabaseEnabled( true );
        settings.setDatabasePath( this.getContext().getApplicationContext().getDir( "database", Context.MODE_PRIVATE ).getAbsolutePath() );
        settings.setCacheMode( WebSettings.LOAD_DEFAULT );

        if ( android.os.Build.VERSION.SDK_INT >= 8 )
            settings.setPluginState( WebSettings.PluginState.ON );

        // Javascript interfaces for communication between Webpage and Android.
        for ( String key : _javascriptInterfaces.keySet() )
            webview.addJavascriptInterface( _javascriptInterfaces.get( key ), key );
        
        // Spinner for loading
        final View loading = this.findViewById(R.id.loading);
        
        // Activate some listeners for the Webview.
        webview.setWebChromeClient( new WebChromeClient() {

            @Override
            public void onProgressChanged( WebView view, int newProgress ) {
                loading.setVisibility(View.GONE);
                
                WebViewDialog.this.loadUpdated();
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                WebViewDialog.this.setTitle(title);
            }

            @Override
            public boolean onJsAlert( WebView view, String url, final String message, final JsResult result ) {
                WebAppActivity.showAlert( null, null, message, false, new Runnable() {
                    @Override
                    public void run() {
                        result.confirm();
                    }
                });
                return true;
            }

            @Override
            public boolean onJsConfirm( WebView view, String url, final String message, final JsResult result ) {
                WebAppActivity.showAlert( null, null, message, true, new Runnable() {
                    @Override
                    public void run() {
                        result.confirm();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        result.cancel();
                    }
                });
                return true;
            }
            
            /**
             * Handle prompt dialogs
             */
            @SuppressLint("NewApi")
            @Override
            public boolean onJsPrompt( WebView view, String url, String message, String defaultValue, final JsPromptResult result  ) {

                AlertDialog.Builder alert = new AlertDialog.Builder(WebViewDialog.this.getContext());
                alert.setCancelable(false);
                alert.setTitle(null);
                alert.setMessage(message);
                alert.setInverseBackgroundForced(true);

                final String finalOkayText = WebAppActivity.translate(R.string.okay);
                final String finalCancelText = WebAppActivity.translate(R.string.cancel);

                // Set an EditText view to get user input 
                final EditText promptValue = new EditText(WebViewDialog.this.getContext());
                promptValue.setText(defaultValue);
                promptValue.setSelectAllOnFocus(true);
                alert.setView(promptValue);

                alert.setPositiveButton(finalOkayText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                
                    dialog.dismiss();
                    result.confirm( promptValue.getText().toString() );
                  
                }});

                alert.setNegativeButton(finalCancelText, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
                    // Canceled.
                    result.cancel();
                }});

                AlertDialog dialog = alert.create();
                if ( android.os.Build.VERSION.SDK_INT >= 8 ) {
                    dialog.setOnShowListener( new AlertDialog.OnShowListener() {
                        @Override
                        public void onShow( DialogInterface dialog ) {
                            promptValue.requestFocus( View.FOCUS_DOWN );

                            InputMethodManager inputMethodManager = (InputMethodManager) WebViewDialog.this.getContext().getSystemService( Context.INPUT_METHOD_SERVICE );
                            inputMethodManager.showSoftInput( promptValue, InputMethodManager.SHOW_IMPLICIT );
                        }
                    });
                }
                dialog.show();
                return true;
            }

            @Override
            public boolean onConsoleMessage( ConsoleMessage cm ) {
                return false;
            }

            @Override
            public void onReachedMaxAppCacheSize(
                long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
                quotaUpdater.updateQuota(requiredStorage * 2);
            }

            @Override
            public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
                quotaUpdater.updateQuota(estimatedSize * 2);
            }

            @Override
            public void onShowCustomView( View view, CustomViewCallback callback ) {
                Log.e( "custom view", "trying to show" );
                super.onShowCustomView( view, callback );
            }

            @Override
            public void onHideCustomView() {
                Log.e( "custom view", "trying to hide" );
                super.onHideCustomView();
            }
        });

        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading( WebView view, String url ) {
                boolean override = false;
                
                Uri uri = Uri.parse( url );
                String path = uri.getPath();
                String scheme = uri.getScheme();

                // Intercept for Facebook app.  Note, for custom apps, we need to handle this a different way.
                if ( path != null && path.endsWith( "/mobile_intercept.php") ) {
                    override = true;
                    
                    // get all the important information.
                    final String fbAppId = uri.getQueryParameter("client_id");
                    final String nextUrl = uri.getQueryParameter("redirect_uri");
                    // The params go only to a redirect on the home host.
                    if ( null == nextUrl || !Uri.parse( WebAppActivity.getHomeUrl() ).getHost().equals( Uri.parse( nextUrl ).getHost() ) ) return override;
                    final String permissions = uri.getQueryParameter("scope");
                    String[] fbPermissions = null;
                    // Get the permissions from request if there are any.
                    if (null != permissions) {
                        fbPermissions = TextUtils.split(permissions, Pattern.compile("[\\s]*,[\\s]*"));
                    }
                    
                    // This will be POST'd back to the server to tell if a login was finished or not.
                    final HashMap<String,String> params = WebAppActivity.addServerParams(null);
                    params.put("intercept_processed", "0");
                    
                    if (null != fbAppId)
                    {
                        params.put("intercept_processed", "1");
                        // Use our Facebook module to make a login request.
                        WebAppActivity.getWebAppActivity().requireFBLogin(fbAppId, fbPermissions, new Facebook.DialogListener() {
                            @Override
                            public void onComplete(Bundle values) {
                                final Facebook fb = WebAppActivity.getFacebook( fbAppId );
                                final Runnable postData = new Runnable() {
                                    public void run() {
                                        // Load the base url and send back all fb params to server.
                                        // It is up to the server to reverse the policy and redirect to appropriate next url.
                                        WebViewDialog.this.loadUrl( nextUrl, WebAppActivity.getParamData( params ) );
                                    }
                                };
                                if (fb.isSessionValid()) {
                                    // Use one time user access tokens passed to server. Attempt to save the session info here
                                    // to save a little time.
                                    params.put( "access_token", fb.getAccessToken() );
                                    Long expires_in = fb.getAccessExpires() - new Date().getTime();
                                    params.put( "expires_in", expires_in.toString() );
                                    
                                    // Upon logging in, get the user's FB information to hand off to the server.
                                    AsyncFacebookRunner mAsyncRunner = WebAppActivity.getFacebookRunner(fbAppId);
                                    Bundle parameters = new Bundle();
                                    mAsyncRunner.request("me", parameters, new AsyncFacebookRunner.RequestListener() {

                                        @Override
                                        public void onComplete(String response, Object state) {
                                            // process the response here: executed in background thread
                                            JSONObject json = null;
                                            try {
                                                json = new JSONObject(response);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            if (null != json && !json.has("error"))
                                            {
                                                params.put("me", json.toString());
                                            }
                                            postData.run();
                                        }

                                        @Override
                                        public void onIOException( IOException e, Object state ) {
                                            postData.run();
                                        }

                                        @Override
                                        public void onFileNotFoundException(FileNotFoundException e, Object state) {
                                            postData.run();
                                        }

                                        @Override
                                        public void onMalformedURLException(MalformedURLException e, Object state) {
                                            postData.run();
                                            }

                                        @Override
                                        public void onFacebookError(FacebookError e, Object state) {
                                            postData.run();
                                        }});
                                } else {
                                    // Load the base url and send back all fb params to server.
                                    // It is up to the server to reverse the policy and redirect to appropriate next url.
                                    WebViewDialog.this.loadUrl( nextUrl, WebAppActivity.getParamData( params ) );
                                }
                            }

                            @Override
                            public void onFacebookError(FacebookError e) {
                                // Upon some error sitting at the login screen, load the next URL.
                                // The use of params and WebAppActivity.getParamData() is important
                                // to allow a native method of tracking whether intercept was processed.
                                // It is up to the server.
                                WebViewDialog.this.loadUrl( nextUrl, WebAppActivity.getParamData( params ) );
                            }

                            @Override
                            public void onError(DialogError e) {
                                // Upon some error sitting at the login screen, load the next URL.
                                // The use of params and WebAppActivity.getParamData() is important
                                // to allow a native method of tracking whether intercept was processed.
                                // It is up to the server.
                                WebViewDialog.this.loadUrl( nextUrl, WebAppActivity.getParamData( params ) );
                            }

                            @Override
                            public void onCancel() {
                                // Upon coming back from login screen, cancel. load the next URL.
                                // The use of params and WebAppActivity.getParamData() is important
                                // to allow a native method of tracking whether intercept was processed.
                                // It is up to the server.
                                WebViewDialog.this.loadUrl( nextUrl, WebAppActivity.getParamData( params ) );
                            }
                        });
                    }
                    else
                    {
                        // Load the url directly.
                        WebViewDialog.this.loadUrl( nextUrl, WebAppActivity.getParamData( params ) );
                    }
                }
                // Web links on the home host stay in the web view; links to other hosts are handed to a matching activity.
                else if ( scheme != null && (scheme.equals("http") || scheme.equals("https")) ) {
                    String homeUrl = WebAppActivity.getHomeUrl();
                    Uri homeUri = Uri.parse( homeUrl );
                    if ( !homeUri.getHost().equals( uri.getHost() ) ) {
                        override = true;
                        try
                        {
                            Intent intent = new Intent( Intent.ACTION_VIEW, uri );
                            WebAppActivity.getWebAppActivity().startActivity( intent );
                        }
                        catch(ActivityNotFoundException e ) {}
                    }
                }
                else if ( scheme != null && scheme.equals("javascript") ) {
                    // Javascript stays in the web view.
                }
                else {
                    // Other schemes are handed to a matching activity.
                    try
                    {
                        Intent intent = new Intent( Intent.ACTION_VIEW, uri );
                        WebAppActivity.getWebAppActivity().startActivity( intent );
                        override = true;
                    }
                    catch(ActivityNotFoundException e ) {}
                }
                
                return override;
            }

            @Override
            public void onPageStarted( WebView view, String url, Bitmap favIcon ) {
                WebViewDialog.this.updateCookies();
                
                WebViewDialog.this.loadStarted( url );
                
                Log.i( "page started", url );
            }

            @Override
            public void onPageFinished( WebView view, String url ) {
                CookieSyncManager.getInstance().sync();
                
                WebViewDialog.this.loadFinished(url);
                
                Log.i( "page finished", url );
                Log.i( "page load time", String.valueOf( WebViewDialog.this.getPageLoadTime() ) );
            }

            @Override
            public void onLoadResource( WebView view, String url ) {
            }

            @Override
            public WebResourceResponse shouldInterceptRequest( WebView view, String url ) {
                return null;
            }

            @Override
            public void onFormResubmission( WebView view, Message dontResend, Message resend ) {
                resend.sendToTarget();
            }

            @Override
            public void onReceivedError( WebView view, int errorCode, String description, String failingUrl ) {
                Log.e( "error " + errorCode, description + " url: " + failingUrl );
                
                // For the entire app, the only possible "usual" failure to connect error is the first URL.
                // In that case, replace with a local error page.
                if ( failingUrl != null && loadStartUrl != null && failingUrl.equals(loadStartUrl) ) {
                    loadErrorPage( failingUrl );
                }
            }
        };

        webview.setWebViewClient( webViewClient );
        webview.requestFocus( View.FOCUS_DOWN );
        
        // Start from the home URL.
        this._url = WebAppActivity.getHomeUrl();
        
        // Restore the last URL visited if it was saved for the same home URL.
        if ( WebAppActivity.getPreferenceString( WebViewDialog.PREFS_LAST_HOMEURL, this._url ).equals( this._url ) )
            this._url = WebAppActivity.getPreferenceString( WebViewDialog.PREFS_LAST_URL, this._url );
        
        // If last version is different, clear the cache..
        String lastVer = WebAppActivity.getPreferenceString( WebViewDialog.PREFS_LAST_VERSION, null );
        if ( null == lastVer || !lastVer.equals( WebAppActivity.getAppVersion() ) ) {
            webview.clearCache( true );
        }
        
        this._postData = null;
        
        // Send the cookie data to Android before loading the page.
        this.updateCookies();
        
        // Load the start page depending on what was specified.
        if ( null != this._url ) {
            if ( null != this._postData && this._postData.length > 0 ) {
                webview.postUrl( this._url, this._postData );
            }
            else {
                webview.loadUrl( this._url );
            }
            
            // A javascript action should not traverse page. Consume it when it is called.
            if ( this._url.startsWith( "javascript:" ) ) webview.requestFocus( View.FOCUS_DOWN );
        }
        
    }
    
    
    /**
     * Load a URL into the web view.
     * @param url
     */
    public void loadUrl( String url ) {
        this.loadUrl( url, null );
    }
    
    
    /**
     * Load URL and POST data.
     * @param url
     * @param postData
     */
    public void loadUrl( String url, byte[] postData ) {
        this._url = url;
        this._postData = postData;
        
        final WebView webview = this.getWebView();
        if ( null != webview ) {
            // Run on the web view's thread.
            webview.post( new Runnable() {
                @Override
                public void run() {
                    webview.requestFocus( View.FOCUS_DOWN );
                    
                    if ( null != WebViewDialog.this._postData && WebViewDialog.this._postData.length > 0 ) {
                        webview.postUrl( WebViewDialog.this._url, WebViewDialog.this._postData );
                    }
                    else {
                        webview.loadUrl( WebViewDialog.this._url );
                    }
                    
                    // A javascript action should not traverse page. Consume it when it is called.
                    if ( WebViewDialog.this._url.startsWith( "javascript:" ) ) webview.requestFocus( View.FOCUS_DOWN );
                }
            });
        }        
    }
    
    
    @Override
    public void setTitle( CharSequence title ) {
        super.setTitle( title );
        this._title = title;
    }
    
    
    public void addJavascriptInterface( Object obj, String name ) {
        this._javascriptInterfaces.put( name, obj );
    }
    
    
    public PullToRefreshWebView getPullToRefreshWebView() {
        View v = this.findViewById( R.id.webview );
        if ( null != v && v instanceof PullToRefreshWebView ) {
            v = (PullToRefreshWebView)v;
        }
        else
            v = null;

        return (PullToRefreshWebView)v;
    }
    
    
    public WebView getWebView() {
        View v = null;
        
        // Is there a refreshable/pulldown web view?
        PullToRefreshWebView pullView = this.getPullToRefreshWebView();
        
        // Get the webview reference.
        if ( null != pullView ) {
            v = pullView.getRefreshableView();
        }
        else {
            // Is this just a standalone web view?
            v = this.findViewById( R.id.webview );
            if ( null != v && v instanceof WebView ) {
                v = (WebView)v;
            }
            else
                v = null;
        }
        
        return (WebView)v;
    }
    
    
    @Override
    public void onBackPressed() {
        // Give the native function a chance to abort flagging this.
        this.backProcessed = false;

        // Let the page handle the back key first. If it does not, move the app to the background.
        final WebView webview = this.getWebView();
        if ( null != webview ) {
            // Call the javascript method to provide a possibility to intercept the back button.
            // Javascript is not expected to block operations.  Only pre-timeout internall processing.
            this.backCountdown = new CountDownLatch(1);
            webview.loadUrl( "javascript:try{MobileApp.onBackPressed();}catch(e){};" );
            
            // Allow javascript a restricted about of time to respond in the case of long execution.
            final Handler handler = new Handler();
            handler.postDelayed( new Runnable() {
                @Override
                public void run() {
                    WebViewDialog.this.setBackProcessed( false );
                }
            }, 500 );
        }
        else {
            this.continueBackAction();
        }
    }
    
    
    /**
     * Do default back action.
     */
    protected void continueBackAction() {
        if ( !this.backProcessed && null != WebAppActivity.getWebAppActivity() )
            WebAppActivity.getWebAppActivity().moveTaskToBack( true );
    }
    
    
    /**
     * This method can be triggered by javascript to help short-circuit the default back action.
     */
    public void setBackProcessed( boolean onOff ) {
        this.backProcessed = onOff;
        
        if ( null != this.backCountdown ) {
            this.backCountdown = null;
            this.continueBackAction();
        }
            
    }
    
    
    /**
     * Save the last URL shown to app views for loading upon next reopening the app.
     * @param url
     */
    protected void saveLastUrl( String url ) {
        Uri uri = Uri.parse(url);
        if ( null != uri && null != uri.getScheme() && (uri.getScheme().toLowerCase().equals("http") ||
                                                        uri.getScheme().toLowerCase().equals("https")) &&
                                                        url.startsWith( WebAppActivity.getHomeUrl() ) )
        {
            // Save the last URL and homeurl separately.
            SharedPreferences.Editor editor = WebAppActivity.getSharedPreferences().edit();
            editor.putString( WebViewDialog.PREFS_LAST_URL, url );
            editor.putString( WebViewDialog.PREFS_LAST_HOMEURL, WebAppActivity.getHomeUrl() );
            editor.putString( WebViewDialog.PREFS_LAST_VERSION, WebAppActivity.getAppVersion() );
            editor.commit();
        }
        
        this.getWebView();
    }
    
    
    protected void loadStarted( final String url ) {
        this.saveLastUrl( url );
        this.loadStartUrl = url;
        this.loadStart = new Date();
        this.loadFinished = null;
        
        this.loadUpdated();  // Basically use this method to set it.
        
        // Some details about a page load: Timeout.
        // Create a self-running handler to handle pings for a timeout and handle events
        final Handler handler = new Handler();
        new Runnable() {
            @Override
            public void run() {
                // Only bother checking if there is a loadTimeout and if page is still loading.
                Date now = new Date();
                if ( WebViewDialog.this.loadTimeout >= 5000 && WebViewDialog.this.isLoading()
                        && ( now.getTime() - WebViewDialog.this.loadUpdated.getTime() ) >= WebViewDialog.this.loadTimeout ) {
                    WebViewDialog.this.loadErrorPage( WebViewDialog.this.loadStartUrl );  // Load an error page.
                }
                else if ( WebViewDialog.this.isLoading() ) {
                    // Run again a second later.
                    handler.postDelayed( this, 1000 );
                }
            }
        }.run();
    }
    
    protected void loadUpdated() {
        this.loadUpdated = new Date();      
    }
    
    protected void loadFinished( final String url ) {
        this.loadFinished = new Date();
        this.loadUpdated = new Date();
        this.saveLastUrl( url );
        
        this.getWindow().setBackgroundDrawableResource( R.drawable.loaded_background);
    }
    
    
    /**
     * Is the page loading?
     * @return
     */
    public boolean isLoading() {
        return ( null != this.loadStart && null == this.loadFinished );
    }
    
    
    /**
     * Get the time it took to load the page.
     * @return
     */
    public long getPageLoadTime() {
        long millis = 0;
        
        if ( null != this.loadStart ) {
            Date end = this.loadFinished;
            if ( null == end ) end = new Date();
            millis = end.getTime() - this.loadStart.getTime(); 
        }
        
        return millis;
    }
    
    
    /**
     * Shows the bundled offline error page in place of the failed page.
     * @param url
     */
    public void loadErrorPage( String url ) {
        String buff = "";
        try
        {
            int size;
            byte[] buffer;
            InputStream fin;
            fin = this.getContext().getResources().openRawResource(R.raw.offline_error);
            size = fin.available();
            buffer = new byte[size];
            fin.read(buffer);
            fin.close();
            buff += new String(buffer);
        }
        catch(IOException ioe)
        {
            ioe.printStackTrace();
        }
        
        WebView webview = this.getWebView();
        if ( null != webview && buff.length() > 0 ) {
            webview.loadData( String.format( buff, WebAppActivity.translate( R.string.check_internet ), WebAppActivity.translate( R.string.reconnect ), TextUtils.htmlEncode( url ) ), "text/html", null );
        }
    }
    
    
    /**
     * Set the timeout.
     * @param milliseconds
     */
    public void setPageTimeout( long milliseconds ) {
        this.loadTimeout = milliseconds;
        
        // Save for later hitting of the main menu.
        SharedPreferences.Editor editor = WebAppActivity.getSharedPreferences().edit();
        editor.putLong( PREFS_TIMEOUT, milliseconds );
        editor.commit();
    }
    
    
    /**
     * Update cookies with server values. Can be called publicly to after setting changes to cookies.
     */
    public void updateCookies() {
        // Must always set these cookie values.
        Date expdate = new Date();
        expdate.setTime( expdate.getTime() + 1471228928L );  // About 17 days
        SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy kk:mm:ss z");
        df.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
        
        Uri hostUri = Uri.parse( WebAppActivity.getHomeUrl() );
        
        // Send the server parameters as cookies for the home host.
        HashMap<String,String> params = WebAppActivity.addServerParams(null);
        for ( String key : params.keySet() ) {
            try
            {
                CookieManager.getInstance().setCookie( 
                    hostUri.getHost(),
                    URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(params.get(key), "UTF-8") + "; " +
                    "Domain=" + hostUri.getHost() + "; " +
                    "Path=/;" +
                    ( null != expdate ? " Expires=" + df.format(expdate) : "" )
                     );
            }
            catch ( UnsupportedEncodingException e )
            {
                e.printStackTrace();
            }
        }
        
        CookieSyncManager.getInstance().sync();
    }
    
    
    /**
     * Send a call to the WebView to call a JavaScript function.
     * @param name Name of a globally defined javascript function.
     * @param params (optional) The payload
     */
    public void callJavascript( String name, Object... params ) {
        if ( null != name ) {
            JSONArray jsonParams = new JSONArray();
            for ( int i = 0; i < params.length; i++ ) {
                jsonParams.put(params[i]);
            }
            
            try
            {
                String fn = name + "(" + jsonParams.join(",") + ");";
                Object jsi = this._javascriptInterfaces.get( "mobileApp" );
                if ( jsi instanceof WebAppActivity.WebViewDialogControls ) {
                    // Calling a method that might return a value. You can't wait because UI has waited for this to be finished
                    // in order to return a value. Therefore, remember to use a timer to pick out the return value.
                    WebAppActivity.WebViewDialogControls api = ( WebAppActivity.WebViewDialogControls )jsi;
                    api.javascriptQueue.add( fn );
                }
                else {
                    // Do this the old way. Just filter through the queue without saving the result.
                    this.loadUrl( "javascript:" + fn );
                }
            }
            catch ( JSONException e )
            {
                e.printStackTrace();
            }
        }
    }


    /**
     * Show or hide the advertisement view. This should be done when the frame is
     * known by native app to be static.  Floating ad frames should keep this false.
     * But if the page transitions along with an ad frame, usually one would set this true.
     * @param show
     */
    public void setAdVisibility( final boolean show ) {
        final View adFrame = this.findViewById( R.id.adview );
        if ( null != adFrame ) {
            adFrame.post( new Runnable() {
                @Override
                public void run() {
                    if ( show )
                        adFrame.setVisibility( View.VISIBLE );
                    else
                        adFrame.setVisibility( View.GONE );
                }
                
            });
        }
    }
    
    
    /**
     * Redraw the webview. Use this function to specify redraw times for in the case of apparent draw problems.
     */
    public void redraw() {
        WebView webview = this.getWebView();
        if ( null != webview ) {
            long[] times = new long[] {0, 100, 400, 600, 1000, 5000};
            for ( int i = 0; i < times.length; i++ ) {
                webview.postInvalidateDelayed( times[i] );
            }
        }
    }
    
    
    /**
     * There can only be one.
     * @param runnable
     */
    @SuppressLint("NewApi")
    public void setOnShowRunnable( final Runnable runnable ) {
        if ( android.os.Build.VERSION.SDK_INT >= 8 ) {
            this.setOnShowListener( new DialogInterface.OnShowListener() {
                
                @Override
                public void onShow( DialogInterface dialog ) {
                    runnable.run();
                }
            });
        }
        else {
            this.onShowRunnable = runnable;
            
            this.checkShowing();
        }
    }
    
    
    /**
     * Called by window focus event to raise the onshow event.
     */
    private void checkShowing() {
        boolean s = this.isShowing();
        if ( s != this.trackShowing ) {
            // Wait for this to be showing until we trigger an onshow event.
            if ( s ) {
                WebView wv = this.getWebView();
                if ( null != wv ) {
                    this.trackShowing = s;  // Showing=true
                    if ( null != this.onShowRunnable ) {
                        // Use the webview to post to the ui thread.
                        wv.post( this.onShowRunnable );
                        this.onShowRunnable = null;
                    }
                }
            }
            else {
                this.trackShowing = s;  // Showing=false
            }
        }
    }
    
    
    /**
     * Handle this here rather than override the activity.
     */
    @Override
    public void onWindowFocusChanged( boolean hasFocus ) {
        super.onWindowFocusChanged( hasFocus );
        
        this.checkShowing();
    }
    
    
    /**
     * Set the visibility of the Native input view overlaying over the web view.
     * @param shown
     */
    public void setNativeInputShown( final boolean shown ) {

        final ViewGroup v = (ViewGroup)this.findViewById( R.id.input_layout );
        if ( null != v ) {
            // Check for the view capable of receiving focus in main screen scroller.
            // Proactively assign focus to the webview which will cascade to any
            // clickable/focusable elements including the overlapping native editext.
            v.post( new Runnable() {
                public void run() {
                    final Button send = (Button)WebViewDialog.this.findViewById( R.id.send );
                    final EditText input = (EditText)WebViewDialog.this.findViewById( android.R.id.input );
                    
                    if ( shown ) {
                        v.setVisibility( View.VISIBLE );
                    }
                    else {
                        if ( v.getVisibility() != View.GONE )
                            v.setVisibility( View.GONE );
                    }
                    
                    if ( null != send && null != input ) {
                        send.setOnClickListener( new View.OnClickListener() {
                            @Override
                            public void onClick( View v ) {
                                if ( null != WebViewDialog.this.onNativeInputComplete )
                                    WebViewDialog.this.onNativeInputComplete.onComplete( input );
                            }
                        });
                    }
                    
                    // remove native text input focus. This allows the send button to work. If want key events, call setFocus from client.
                    input.clearFocus();

                    WebView wv = WebViewDialog.this.getWebView();
                    if ( null != wv ) {
                        // Be sure, get user focus back on webview.
                        wv.requestFocus(View.FOCUS_DOWN);
                        
                        if ( !shown ) {
                            // Hide the keyboard if text input is not shown.
                            WebViewDialog.this.hideNativeKeyboard();
                        }
                    }
                }
            });
        }
    }
    
    
    public void setOnNativeInputCompleteListener( final OnNativeInputCompleteListener runnable ) {
        this.onNativeInputComplete = runnable;
    }
    
    
    public void setNativeInputOptions( final JSONObject params ) {
        if ( null != params ) {
            final View v = this.findViewById( R.id.input_layout );
            final Button send = (Button)this.findViewById( R.id.send );
            final EditText input = (EditText)this.findViewById( android.R.id.input );

            if ( null != v ) {
                // Apply the options on the UI thread.
                v.post( new Runnable() {
                    public void run() {
                        // Setting an empty string like this for a hint is natural, saves param editing.
                        String hint = params.optString( "hint", null );
                        if ( null != hint )
                            input.setHint( hint );
                        
                        String buttonText = params.optString( "buttonText", null );
                        if ( null != buttonText )
                            send.setText( buttonText );
                        
                        final String onfocus = params.optString( "onfocus", null );
                        final String onblur = params.optString( "onblur", null );
                        input.setOnFocusChangeListener( new View.OnFocusChangeListener() {
                            
                            @Override
                            public void onFocusChange( View v, boolean hasFocus ) {
                                if ( hasFocus ) {
                                    if ( null != onfocus )
                                        WebViewDialog.this.callJavascript( onfocus );
                                }
                                else {
                                    if ( null != onblur )
                                        WebViewDialog.this.callJavascript( onblur );
                                }
                            }
                        });
                    }
                });
            }
        }
    }
    
    
    /**
     * Hide the keyboard and remove focus.  Send focus to the webview.
     */
    public void hideNativeKeyboard() {
        final EditText input = (EditText)this.findViewById( android.R.id.input );
        InputMethodManager inputMethodManager = (InputMethodManager) this.getContext().getSystemService( Context.INPUT_METHOD_SERVICE );
        
        if ( null != input && input.isShown() && input.isFocused() && this.getCurrentFocus() == input ) {
            input.clearFocus();
            inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
            View webv = this.findViewById( R.id.webview );
            if ( null != webv ) {
                input.setFocusable( false );
                input.setFocusableInTouchMode( false );
                webv.clearFocus();
                webv.requestFocus( View.FOCUS_DOWN );
                input.setFocusable( true );
                input.setFocusableInTouchMode( true );
            }
        }
    }
    
    

}
