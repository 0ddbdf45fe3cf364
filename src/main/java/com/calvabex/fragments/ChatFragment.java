/*
 * Shows the chat web page for the current section in a WebView and posts typed messages to a
 * matching send endpoint over HTTP. onCreate asks Firebase Installations for the installation id
 * asynchronously. initChatPage needs both that id and the views from onActivityCreated, so
 * whichever of the two finishes last runs it; it builds the display and send URLs from the
 * section's stored chat info, then showChatPage loads the display URL. sendChatMessage posts JSON
 * with OkHttp and, if the send fails, puts the text back into the input with an error. A default
 * network callback, registered in onResume and unregistered in onPause, keeps isConnected current
 * and reloads the page when the network returns or changes.
 */
package com.calvabex.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.installations.FirebaseInstallations;
import com.calvabex.database.SectionTable;
import com.calvabex.mflib_common.R;
import com.calvabex.model.SectionContentModel;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.RemoteConfig;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class ChatFragment extends Fragment implements CreateChatUserBottomSheetDialogFragment.OnCreateChatUserDialogListener
{
    /**
     * JSON media type used for the body of every send request.
     */
    private static final MediaType MEDIA_TYPE = MediaType.parse("application/json");

    private View rootView;
    /**
     * Stays null until the installation id arrives; initChatPage returns at once while it is null,
     * so no URL is built before then.
     */
    private String firebaseInstanceId = null;

    /**
     * Built by initChatPage as send URI, a slash if missing, then PubId, section id and
     * installation id joined by slashes; null until then.
     */
    private String chatMsgSendUrl;
    private String chatPageDisplayUrl;
    /**
     * This default is replaced in onActivityCreated by the name stored in UserPrefs, which may be
     * empty and then makes a touch on the input open the user-creation sheet.
     */
    private String chatUserName = "WhizTestUser";
    private WebView chatPage;
    private EditText etMessage;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Starts true before any network callback has fired; sendChatMessage refuses to send while it
     * is false.
     */
    private boolean isConnected = true;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The id can arrive before or after onActivityCreated. A non-null etMessage means the
        // views exist, so the page is set up here; otherwise the initChatPage call in
        // onActivityCreated does it once the id is set.
        FirebaseInstallations.getInstance().getId().addOnSuccessListener(installationIdentifier ->
        {
            Log.d("MF", "FirebaseInstallations.getInstance().getId() - " + installationIdentifier);
            this.firebaseInstanceId = installationIdentifier;
            // The page waits for the id, which is part of its addresses.
            if (etMessage != null) initChatPage();
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.chat_fragment, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        etMessage = rootView.findViewById(R.id.etMessage);
        etMessage.setOnTouchListener((v, event) ->
        {
            final int viewId = v.getId();
            // The touch is consumed (true) only on finger lift and only while no user name is set,
            // so the dialog opens instead of the field taking the touch; returning false lets the
            // EditText handle it normally.
            if (viewId == R.id.etMessage && MotionEvent.ACTION_UP == event.getAction())
            {
                if (TextUtils.isEmpty(chatUserName))
                {
                    CreateChatUserBottomSheetDialogFragment bottomSheetDialogFragment = new CreateChatUserBottomSheetDialogFragment();
                    bottomSheetDialogFragment.setOnCreateChatUserDialogListener(this);
                    // This fragment is the listener, so onUsernameCreated or onCancelled below
                    // receives the outcome.
                    bottomSheetDialogFragment.show(getActivity().getSupportFragmentManager(), "CreateChatUserBottomSheetDialogFragment");
                    return true;
                }
            }
            return false;
        });

        etMessage.setOnKeyListener((v, keyCode, event) ->
        {
            // Acting only on ACTION_DOWN sends once per key press; the matching ACTION_UP falls
            // through and returns false.
            if (event.getAction() == KeyEvent.ACTION_DOWN)
            {
                switch (keyCode)
                {
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                    {
                        sendChatMessage();
                        return true;
                    }
                }
            }
            return false;
        });

        // Read before any touch can reach the listener above, so the listener sees the stored name
        // rather than the field's default.
        chatUserName = UserPrefs.getChatUserName();
        ImageButton btnSend = rootView.findViewById(R.id.btnSend);

        UIUtils.setAppColor(btnSend);

        btnSend.setOnClickListener(v ->
        {
            sendChatMessage();
        });

        // Does nothing if the installation id has not arrived yet; the listener set up in onCreate
        // calls it again when it does.
        initChatPage();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (etMessage != null)
        {
            // Hides any soft keyboard 200 ms after the fragment resumes, posted through the field
            // so it runs on the UI thread.
            etMessage.postDelayed(() ->
            {
                final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(etMessage.getWindowToken(), 0);
            }, 200);
        }

        // A new callback object is registered on each resume; onPause unregisters whichever one
        // networkCallback holds at that time.
        startNetworkStatusMonitoring();

        if (this.chatPage != null)
        {
            // chatPage is null until showChatPage has run, so an early resume reloads nothing.
            this.chatPage.reload();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if (this.networkCallback != null)
        {
            Activity activity = getActivity();
            // Unregistering a callback that ConnectivityManager does not hold throws
            // IllegalArgumentException, for example when registration failed; the catch only logs
            // it.
            try
            {
                ConnectivityManager conMan = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                conMan.unregisterNetworkCallback(this.networkCallback);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    private void reloadChatPage()
    {
        if (this.chatPage != null)
        {
            // Network callbacks run on a ConnectivityManager thread, not the UI thread, so the
            // reload is posted to the WebView's thread.
            this.chatPage.post(() ->
            {
                Log.d("ChatFragment", "reloadChatPage()");
                this.chatPage.reload();
            });
        }
    }

    private void startNetworkStatusMonitoring()
    {
        try
        {
            ConnectivityManager conMan = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            this.networkCallback = new ConnectivityManager.NetworkCallback()
            {
                @Override
                public void onAvailable(@NonNull Network network)
                {
                    // network available
                    isConnected = true;
                    Log.d("ChatFragment", "NetworkCallback.onAvailable()");
                    // Reloading the page and clearing the input's error lets both recover after an
                    // outage.
                    reloadChatPage();
                    clearInputFieldError();
                }

                @Override
                public void onLost(@NonNull Network network)
                {
                    // network unavailable
                    isConnected = false;
                    Log.d("ChatFragment", "NetworkCallback.onLost()");
                }

                @Override
                public void onLosing(@NonNull Network network, int maxMsToLive)
                {
                    super.onLosing(network, maxMsToLive);
                    Log.d("ChatFragment", "NetworkCallback.onLosing()");
                }

                @Override
                public void onUnavailable()
                {
                    super.onUnavailable();
                    isConnected = false;
                    Log.d("ChatFragment", "NetworkCallback.onUnavailable()");
                }

                @Override
                public void onLinkPropertiesChanged(@NonNull Network network, @NonNull LinkProperties linkProperties)
                {
                    super.onLinkPropertiesChanged(network, linkProperties);
                    Log.d("ChatFragment", "NetworkCallback.onLinkPropertiesChanged()");
                    // Changes such as a new address or DNS servers also reload the page, without
                    // touching isConnected.
                    reloadChatPage();
                }
            };

            // If a default network already exists, registration fires onAvailable right away, so a
            // resume reloads the page a second time.
            conMan.registerDefaultNetworkCallback(this.networkCallback);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void initChatPage()
    {
        if (firebaseInstanceId == null) return;
        try
        {
            SectionHandler.NewsSection section = SectionContentModel.getInstance().getSection();
            SectionTable sectionTable = new SectionTable();
            // The section's chat info is a JSON string; getString throws if either URI key is
            // missing, and the catch then skips showChatPage, leaving the WebView unloaded.
            String videoChatInfo = sectionTable.getVideoChatInfo(section.mSectionId);
            final JSONObject jsonObject = new JSONObject(videoChatInfo);
            final String messageDisplayUri = jsonObject.getString("message_display_uri");
            final String messageSendUri = jsonObject.getString("message_send_uri");

            // For example, a display URI of <display uri> becomes <display uri>?id=<installation
            // id>&pubId=<PubId>&categoryId=<section id>, with each value URL-encoded by
            // Uri.Builder.
            Uri.Builder uriBuilder = Uri.parse(messageDisplayUri).buildUpon();
            uriBuilder.appendQueryParameter("id", firebaseInstanceId);
            uriBuilder.appendQueryParameter("pubId", String.valueOf(RemoteConfig.getLong("PubId")));
            uriBuilder.appendQueryParameter("categoryId", String.valueOf(section.mSectionId));

            Uri uri = uriBuilder.build();
            chatPageDisplayUrl = uri.toString();

            StringBuilder stringBuilder = new StringBuilder();
            int msgSendUriStrLen = messageSendUri.length();
            // An empty send URI makes charAt(-1) throw; the catch leaves chatMsgSendUrl null.
            char lastChar = messageSendUri.charAt(msgSendUriStrLen - 1);
            stringBuilder.append(messageSendUri);

            // The slash is added only when missing, so "<send uri>" and "<send uri>/" both give
            // "<send uri>/<PubId>/<section id>/<installation id>".
            if (lastChar != '/') stringBuilder.append("/");

            stringBuilder.append(RemoteConfig.getLong("PubId"));
            stringBuilder.append("/");
            stringBuilder.append(section.mSectionId);
            stringBuilder.append("/");
            stringBuilder.append(firebaseInstanceId);

            chatMsgSendUrl = stringBuilder.toString();

            showChatPage();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void clearInputFieldError()
    {
        // Posted because the network callback calls this off the UI thread.
        etMessage.post(() ->
                etMessage.setError(null));
    }

    /** Shows that the message was not sent, and gives it back to an empty input field. */
    private void showSendError(String msg)
    {
        // Usually called from OkHttp's background thread, hence the post. The message is restored
        // only into an empty field, so text typed since the send is not overwritten.
        etMessage.post(() ->
        {
            if (etMessage.length() == 0) etMessage.setText(msg);
            etMessage.setError(etMessage.getContext().getString(R.string.chat_message_not_sent));
        });
    }

    private void sendChatMessage()
    {
        // Uses the last state reported by the network callback, not a live check; the typed text
        // stays in the field.
        if (!isConnected)
        {
            etMessage.setError(getString(R.string.no_internet_text));
            return;
        }

        final String msg = etMessage.getText().toString().trim();

        // Text made only of spaces and line breaks sends nothing and leaves the field as it is.
        if (!TextUtils.isEmpty(msg.replaceAll("[ \n\r]", "")))
        {
            // Build request
            OkHttpClient client = new OkHttpClient();

            final MediaType json = MEDIA_TYPE;

            JSONObject jsonObject = new JSONObject();
            try
            {
                // The body is {"user": <name>, "message": <trimmed text>}; the name may be empty
                // if the user never created one.
                jsonObject.put("user", chatUserName);
                jsonObject.put("message", msg);
                final RequestBody body = RequestBody.create(json, jsonObject.toString());

                // The bearer token is the SHA-1 hash of the remote config value, computed again
                // for every send.
                String SHA1 = Utils.getSHA1Hash(RemoteConfig.getString("VideoApiSecret"));
                final Request request = new Request.Builder().url(chatMsgSendUrl)
                        .post(body)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authorization", "Bearer " + SHA1)
                        .addHeader("cache-control", "no-cache")
                        .build();

                // enqueue runs the call on OkHttp's dispatcher thread, and both callback methods
                // run there too.
                final Call response = client.newCall(request);
                Callback cb = new Callback()
                {
                    @Override
                    public void onFailure(Call call, IOException e)
                    {
                        // something went wrong
                        Log.w("failure Response", e.getMessage());
                        showSendError(msg);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException
                    {
                        // The body can be read only once, so it is read here before the status is
                        // checked.
                        final String responseString = response.body() != null ? response.body().string() : null;
                        // Any non-2xx status restores the message and shows the not-sent error; a
                        // 2xx status leaves the field empty.
                        if (response.isSuccessful())
                        {
                            try
                            {
                                JSONObject jObject = new JSONObject(responseString);
                            } catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        } else showSendError(msg);
                    }
                };
                response.enqueue(cb);
            } catch (Exception e)
            {
                // Building the request failed, for example because chatMsgSendUrl is still null.
                // The early return skips clearing the field, so the text stays.
                e.printStackTrace();
                showSendError(msg);
                return;
            }
            // Cleared right after enqueueing, before any response arrives; a later failure puts
            // the text back through showSendError.
            etMessage.setText("");

            final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etMessage.getWindowToken(), 0);
            // pageDown(true) jumps to the bottom of the page so the newest messages are in view.
            scrollChatPageToBottom();
        }
    }

    private void showChatPage()
    {
        // Each initChatPage run calls this again and reconfigures the same WebView from the
        // layout.
        chatPage = rootView.findViewById(R.id.chatPage);
        chatPage.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_INSET);
        chatPage.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg)
            {
                //Create new webview Client to show popup
                WebView newWebView = new WebView(view.getContext());

                // A page that opens a new window gets a fresh WebView through the transport
                // message; it is not attached to any layout here.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();

                return true;
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage)
            {
                Log.i("onConsoleMessage", consoleMessage.message());
                return super.onConsoleMessage(consoleMessage);
            }
        });

        WebSettings settings = chatPage.getSettings();
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setSaveFormData(false);
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setLoadWithOverviewMode(false);
        settings.setUseWideViewPort(false);
        // Keeps the WebView's default user agent and appends a suffix to it.
        settings.setUserAgentString(settings.getUserAgentString() + " Whiz-App");
        settings.setDomStorageEnabled(true);

        chatPage.setFocusable(true);

        chatPage.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
            {
                Log.e("onReceivedHttpError", errorResponse.getReasonPhrase());
                super.onReceivedHttpError(view, request, errorResponse);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
            {
                Log.e("onReceivedError", error.getErrorCode() + ": " + error.getDescription());
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
            {
                Log.e("onReceivedSslError", error.toString());
                // The default handling cancels the load, so pages with certificate errors do not
                // open.
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webviewObj, WebResourceRequest request)
            {
                final String url = request.getUrl().toString();
                // tel: links open the dialer instead of loading in the page, and the page is then
                // reloaded; returning true stops the WebView from handling the URL itself.
                if (url.startsWith("tel:"))
                {
                    try
                    {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        startActivity(intent);

                        webviewObj.reload();

                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    return true;
                } else if (url.startsWith("mailto:"))
                {
                    try
                    {
                        // mailto: links become an email intent; if starting it fails, the link is
                        // still consumed and nothing else happens.
                        Intent intent = Utils.createEmailIntent(url);
                        startActivity(intent);
                    } catch (Exception e)
                    {
                    }

                    return true;
                }

                // Every other URL is loaded in this same WebView rather than in an outside
                // browser.
                chatPage.loadUrl(url);
                return true;
            }
        });

        if (chatPageDisplayUrl != null)
        {
            chatPage.loadUrl(chatPageDisplayUrl);
        } else
        {
            chatPage.loadData("<html><body>" +
                    "<h1>Oops! Something went wrong!</h1><p>There was some error while loading the requested page." +
                    "<br/><br/>Please try again after some time..." +
                    "<br/><br/><b><i>OR</i></b><br/><br/>Go to <b><i>Settings</i></b> page and write to us." +
                    "</p1></body></html>", "text/html", "utf-8");
        }

        chatPage.clearHistory();
    }

    private void scrollChatPageToBottom()
    {
        chatPage.post(() ->
        {
            try
            {
                chatPage.pageDown(true);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void onUsernameCreated(String userName)
    {
        // The dialog has already saved the name to UserPrefs; storing it here makes the next send
        // use it.
        chatUserName = userName;
        Snackbar.make(rootView, "User created: " + userName, Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public void onCancelled()
    {
        try
        {
            // getActivity() returns null once the fragment is detached; the catch covers that
            // case.
            final View content = getActivity().findViewById(android.R.id.content);
            Snackbar.make(content, "User creation cancelled. You won't be able to send messages.", Snackbar.LENGTH_LONG).show();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
