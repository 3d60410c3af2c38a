/*
 * Shows a web page inside a fragment and, when a page it opens reaches an OAuth callback address,
 * finishes an account link with the backend in two requests. The address comes from the "url"
 * argument, read in onCreate and loaded in onCreateView through loadUrl. loadUrl installs a
 * WebViewClient that shows the back and forward buttons only when there is history. When
 * onPageStarted sees the callback address it parses the token and verifier and calls
 * getGarminToken. That response, saved on the stored NewUser, drives getGarminUser, whose success
 * saves the linked id and loads a welcome page.
 */
package com.quamefen.quamefen.Presentation.ui.webview;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.GarminResponse;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Domain.Poi;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseFragment;
import com.quamefen.quamefen.R;

import java.lang.reflect.Type;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WebViewFragment extends BaseFragment {

    public static final String ARG_TYPE_PLACE = "1";

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private ImageView back_tv;

    private ImageView forward_tv;

    /**
     * Holds the back and forward buttons; it is hidden until a finished page has history in at
     * least one direction.
     */
    private LinearLayout buttons_container;

    private boolean isYoutubeLoaded = false;

    private String mParam1;
    private String mParam2;
    /**
     * Address to show, taken from the "url" argument; getGarminToken also reads it to get the
     * token secret.
     */
    private String url;
    private int typePlace;
    private boolean isGarmin;


    private WebView webView;

    private Poi poi;

    @Override
    public void onResume() {
        super.onResume();
        if(isYoutubeLoaded) {

        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if(isYoutubeLoaded) {

        }
    }

    public WebViewFragment() {
        // Required empty public constructor
    }

    /**
     * Puts the two values under ARG_PARAM1 and ARG_PARAM2 but sets no "url" entry, so a fragment
     * made only through this factory loads no page in onCreateView.
     */
    public static WebViewFragment newInstance(String param1, String param2) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, url stays null and onCreateView loads nothing.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
            url = getArguments().getString("url");
        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_view, container, false);

        buttons_container = view.findViewById(R.id.buttons_container);
        back_tv = view.findViewById(R.id.back_tv);
        forward_tv = view.findViewById(R.id.forward_tv);
        webView = view.findViewById(R.id.webView);
        // The buttons start hidden; onPageFinished in loadUrl decides later whether to show them.
        buttons_container.setVisibility(View.GONE);

        back_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The guard turns a tap with no back history into a no-op.
                if(webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });

        forward_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(webView.canGoForward()) {
                    webView.goForward();
                }
            }
        });

        // Both branches call loadUrl with the same address, so an address containing "youtub" is
        // loaded the same way as any other.
        if(url != null) {
            if(url.contains("youtub")) {
                loadUrl(url);
            }else
                loadUrl(url);
        }

        return view;
    }

    /**
     * Turns on DOM storage, plugins and JavaScript, sets a chrome client with a blank poster,
     * loads the address and sets isYoutubeLoaded. It installs no WebViewClient, so no callback
     * parsing or button updates happen on pages loaded this way.
     */
    private void loadUrlWithChrome(String url) {
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebChromeClient(new WebChromeClient() {
            public Bitmap getDefaultVideoPoster()
            {
                // A new 50x50 ARGB_8888 bitmap starts fully transparent, so videos show an empty
                // poster instead of the WebView's default image.
                Bitmap result = Bitmap.createBitmap(50,50, Bitmap.Config.ARGB_8888);
                return result;
            }
        });
        webView.loadUrl(url);
        isYoutubeLoaded = true;
    }

    /**
     * Replaces both clients on each call, so a later call, such as the welcome page load in
     * getGarminUser, keeps the callback detection and the button logic.
     */
    private void loadUrl(String urlLoad) {
        webView.setWebChromeClient(new WebChromeClient() {
            public Bitmap getDefaultVideoPoster()
            {
                Bitmap result = Bitmap.createBitmap(50,50, Bitmap.Config.ARGB_8888);
                return result;
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading (WebView view, String url)
            {
                // Returning false lets the WebView load every link itself, so navigation stays
                // inside this fragment.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The OAuth callback carries the token and the verifier as query parameters
                if(url.contains("backend.partner-site.example/?oauth_token")) {
                    // Example: "...?oauth_token=abc&oauth_verifier=xyz" splits into
                    // "...?oauth_token=abc" and "oauth_verifier=xyz", and splitting each on "="
                    // gives abc and xyz. Each of the first two segments needs a value after its
                    // "=", or indexing [1] throws.
                    String splitUrl[] = url.split("&");
                    if(splitUrl.length > 1) {
                        String part1 = splitUrl[0];
                        String part2 = splitUrl[1];

                        String part1split[] = part1.split("=");
                        String oauth_token = part1split[1];
                        String part2split[] = part2.split("=");
                        String oauth_verifier = part2split[1];
                        getGarminToken(oauth_token, oauth_verifier);
                    }
                }else
                    super.onPageStarted(view, url, favicon);

                // The progress indicator is shown for every page start, the callback address
                // included, and onPageFinished clears it.
                showProgress();
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                dismissProgress();
                if(webView.canGoBack() || webView.canGoForward())
                    buttons_container.setVisibility(View.VISIBLE);
                else
                    buttons_container.setVisibility(View.GONE);
            }


        });

        // JavaScript is enabled before the load, so the first page already runs its scripts.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(urlLoad);

    }

    /**
     * Builds the token request body and posts it with Retrofit's enqueue, so the result arrives
     * later in the callback. When no user is stored, "idusuario" is sent as JSON null.
     */
    private void getGarminToken(String oauth_token, String oauth_verifier) {
        NewUser user = UserService.getNewUser(getActivity());
        String userID = null;
        if(user != null)
            if(user.getId() != null)
                userID = user.getId();

        // Reached only when a stored user has a null id; it reads the stored user a second time
        // and takes that id.
        if(userID == null && user != null) {
            userID = UserService.getNewUser(getActivity()).getId();
        }

        JsonObject jsonObject = new JsonObject();
        // The secret comes from the second "&" segment of the fragment's url field, not from the
        // callback address parsed in onPageStarted. That field needs an "&" and a "=" in its
        // second segment, or this line and the next throw.
        String splitUrl[] = url.split("&");
        String part1 = splitUrl[1];
        String part1split[] = part1.split("=");
        try {
            jsonObject.addProperty("idusuario", userID);
            jsonObject.addProperty("lang", "es");
            jsonObject.addProperty("oauth_verifier", oauth_verifier);
            jsonObject.addProperty("oauth_token", oauth_token);
            jsonObject.addProperty("oauth_token_secret", part1split[1]);
        } catch (JsonIOException e) {
            e.printStackTrace();
        }
        Call<JsonObject> get = new RestClient().getApiService().getGarminToken(jsonObject);

        showProgress();

        get.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // The indicator is cleared before the isAdded check, so it goes away even when the
                // result is dropped.
                dismissProgress();
                // An answer that arrives after the screen was left is dropped.
                if (!isAdded()) return;
                if (response.body() != null) {
                    // The body is turned back into a string and parsed into GarminResponse. A
                    // response without oauth_token ends the flow here with no message.
                    String responseStr = response.body().toString();
                    Gson gson = new Gson();
                    Type listType = new TypeToken<GarminResponse>() {
                    }.getType();
                    GarminResponse garminResponse = gson.fromJson(responseStr, listType);
                    if(garminResponse != null) {
                        if(garminResponse.getOauth_token() != null) {
                            // The token pair is saved on the stored user before the follow-up
                            // request, so it is already stored if that call fails.
                            NewUser user = UserService.getNewUser(getActivity());
                            user.setGarmin_oauth_token(garminResponse.getOauth_token());
                            user.setGarmin_oauth_token_secret(garminResponse.getOauth_token_secret());
                            UserService.setNewUser(getActivity(), user);
                            getGarminUser(garminResponse.getOauth_token(), garminResponse.getOauth_token_secret());
                        }
                    }
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A failed call only logs and clears the indicator; the user sees no message.
                Log.e("onFailure", t.toString());
                dismissProgress();
            }

        });
    }

    /**
     * Second step: sends the saved token pair with the same user id lookup as getGarminToken. A
     * response carrying idusuario_garmin saves that id, shows a toast and loads the welcome page
     * through loadUrl.
     */
    private void getGarminUser(String oauth_token, String oauth_token_secret) {
        NewUser user = UserService.getNewUser(getActivity());
        String userID = null;
        if(user != null)
            if(user.getId() != null)
                userID = user.getId();

        if(userID == null && user != null) {
            userID = UserService.getNewUser(getActivity()).getId();
        }

        JsonObject jsonObject = new JsonObject();
        try {
            jsonObject.addProperty("idusuario", userID);
            jsonObject.addProperty("lang", "es");
            jsonObject.addProperty("oauth_token", oauth_token);
            jsonObject.addProperty("oauth_token_secret", oauth_token_secret);
        } catch (JsonIOException e) {
            e.printStackTrace();
        }
        Call<JsonObject> get = new RestClient().getApiService().getGarminUserId(jsonObject);

        showProgress();

        get.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                dismissProgress();
                // The toast and the page load below need an attached activity, which this check
                // ensures.
                if (!isAdded()) return;
                if (response.body() != null) {
                    String responseStr = response.body().toString();
                    Gson gson = new Gson();
                    Type listType = new TypeToken<GarminResponse>() {
                    }.getType();
                    GarminResponse garminResponse = gson.fromJson(responseStr, listType);
                    if(garminResponse != null) {
                        if(garminResponse.getIdusuario_garmin() != null) {
                            NewUser user = UserService.getNewUser(getActivity());
                            user.setIdusuario_garmin(garminResponse.getIdusuario_garmin());
                            UserService.setNewUser(getActivity(), user);
                            Toast.makeText(getActivity(), "Garmin connected", Toast.LENGTH_SHORT).show();
                            loadUrl("https://app-backend.example/garmin/bienvenida.php");//Send welcome url
                        }
                    }
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.e("onFailure", t.toString());
                dismissProgress();
            }

        });
    }

    /**
     * Replaces the client set by loadUrl with one that leaves the button container alone, then
     * loads an address built from the two platform keys of the given Poi.
     */
    private void populatePoiValues(Poi poi) {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if(!webView.canGoBack()) {
                    webView.canGoForward();
                }
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        String url = "https://platform.yourentabike.com?platformApiKey=" + poi.getYourentabikePlt() + "&apikey=" + poi.getYourentabike();
        webView.loadUrl(url);
    }

}
