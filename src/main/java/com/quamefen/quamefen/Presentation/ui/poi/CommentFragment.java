/*
 * Shows the comments of a place and lets the user post a new one. The place is a serialized Punto
 * passed under the argument "poi". onCreateView reads the Punto, fills the RecyclerView through
 * refreshComments and shows or hides the "no comments" label. The floating button opens a dialog
 * with a title field, a body field and six score icons. handleScore writes the shared score field,
 * which the dialog resets to 0 when it opens and reads when the user sends. Sending posts a JSON
 * payload through RestClient. A successful reply is parsed into a NewComment, placed ahead of the
 * existing comments, stored back into the Punto and shown through a new adapter.
 */
package com.quamefen.quamefen.Presentation.ui.poi;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.NewComment;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Domain.Punto;
import com.quamefen.quamefen.Presentation.ui.dashboard.ItemClickListener;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseApp;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseFragment;
import com.quamefen.quamefen.R;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CommentFragment extends BaseFragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    /**
     * Keys under which newInstance stores its two strings and onCreate reads them back.
     */
    private static final String ARG_PARAM2 = "param2";

    private String mParam1, mParam2;

    private FloatingActionButton add_comment_fb;
    RecyclerView rv_values;
    TextView tv_no_comments;
    CommentAdapter mAdapter;
    private Toolbar toolbar;
    /**
     * Holds 0 until a score icon is tapped, then 1 to 6. It is reset to 0 each time the dialog
     * opens.
     */
    private int score;
    /**
     * When this is null, a sent comment is labelled as a "route" and goes out with an empty place
     * id and clon.
     */
    Punto punto;

    /**
     * Stores both strings in a new Bundle under ARG_PARAM1 and ARG_PARAM2 and sets it as the
     * arguments of the fragment it builds.
     */
    public static PoiMapFragment newInstance(String param1, String param2) {

        PoiMapFragment fragment = new PoiMapFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fragment created without arguments leaves both parameters null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_comment, container, false);

        rv_values = (RecyclerView) view.findViewById(R.id.rv_values);
        // A view built again (back from the back stack) has a new list that needs its own adapter.
        mAdapter = null;
        tv_no_comments = (TextView) view.findViewById(R.id.tv_no_comments);

        add_comment_fb = (FloatingActionButton) view.findViewById(R.id.add_comment_fb);

        add_comment_fb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDialogSendComment();
            }
        });

        // If "poi" is missing or the Punto has no comment list, neither the list nor the label is
        // touched here, so both keep their layout defaults.
        punto = (Punto) getArguments().getSerializable("poi");

        if (punto != null && punto.getComentarios() != null) {
            // has comments
            refreshComments(punto.getComentarios());
            // For example, 3 comments hide the label and 0 comments show it.
            tv_no_comments.setVisibility(punto.getComentarios().size() > 0 ? View.GONE : View.VISIBLE);
        }
       return view;
    }

    private void openDialogSendComment() {
        score = 0;

        // Inflated with no parent, because the dialog attaches it as its custom view.
        ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.send_message_dialog, null);

        // The icon listeners are set before the dialog is shown, so every tap is recorded in
        // score.
        handleScore(viewGroup);

        int color_primary = BaseApp.getColor(getContext(), R.attr.colorPrimary, R.color.grey);

        final Context wrapper = new ContextThemeWrapper(getActivity(), R.style.myDialogtheme);

        // autoDismiss(false) keeps the dialog open when Send is pressed until onPositive calls
        // dismiss. That call comes right after the request is queued, not after the reply arrives.
        new MaterialDialog.Builder(wrapper)
                .backgroundColorRes(R.color.white)
                .titleColor(color_primary)
                .contentColorRes(R.color.grey)
                .widgetColor(color_primary)
                .title(R.string.send_comment)
                .customView(viewGroup, true)
                .autoDismiss(false)
                .positiveText(R.string.send)
                .onPositive((dialog, which) -> {
                    // get values
                    String title = ((EditText) viewGroup.findViewById(R.id.et_title)).getText().toString();
                    String body = ((EditText) viewGroup.findViewById(R.id.et_body)).getText().toString();

                    NewUser user = UserService.getNewUser(getActivity());
                    // With no stored user, idUser is null; Gson's addProperty then writes a JSON
                    // null for "idUser".
                    String idUser = user != null && user.getId() != null ? user.getId() : null;

                    String typePlace = punto == null ? "route" : "poi";
                    String placeId = "", clon = "";
                    if (punto != null) {
                        placeId = punto.getId();
                        clon = punto.getClon();
                    }

                    NewComment newComment = new NewComment();
                    newComment.setTitulo(title);
                    newComment.setComentario(body);
                    // The score is sent as text; tapping the third icon, for example, sends "3",
                    // and no tap sends "0".
                    newComment.setValoracion(score + "");
                    newComment.setIdusuario(idUser);

                    // By default Gson leaves out null fields, so a null user id is simply absent
                    // from the nested comment.
                    JsonElement element = new Gson().toJsonTree(newComment);

                    // The payload has the shape {"idUser", "comment": {...}, "lang": "es",
                    // "place_id", "typePlace", "clon"}.
                    JsonObject postParam = new JsonObject();
                    try {
                        postParam.addProperty("idUser", idUser);
                        postParam.add("comment", element);
                        postParam.addProperty("lang", "es");
                        postParam.addProperty("place_id", placeId);
                        postParam.addProperty("typePlace", typePlace);
                        postParam.addProperty("clon", clon);
                    } catch (JsonIOException e) {
                        e.printStackTrace();
                    }

                    RestClient restClient = new RestClient();
                    // The call runs in the background; on Android, Retrofit delivers the callbacks
                    // on the main thread, so they can update views directly.
                    restClient.getApiService().addComment(postParam).enqueue(new Callback<JsonObject>() {
                        @Override
                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                            // Retrofit leaves the body null for non-2xx responses. The error body
                            // is then expected to be a JSON object with a "Message" string, which
                            // is shown as a toast; an unreadable or non-JSON body shows "Error".
                            // The toasts use the dialog's context, as the fragment may have left.
                            if (response.body() == null) {
                                try {
                                    String error = response.errorBody().string();
                                    JSONObject jsonObject = new JSONObject(error);

                                    String message = jsonObject.getString("Message");

                                    Toast.makeText(wrapper, message, Toast.LENGTH_SHORT).show();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    Toast.makeText(wrapper, "Error", Toast.LENGTH_SHORT).show();

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Toast.makeText(wrapper, "Error", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // The reply object is turned back into JSON text and parsed as a
                                // NewComment; a reply with no matching fields gives a comment with
                                // empty fields.
                                String responseStr = response.body().toString();

                                Type type = new TypeToken<NewComment>() {
                                }.getType();

                                NewComment responseComment = new Gson().fromJson(responseStr, type);

                                // The new comment goes first, ahead of the old ones: old [A, B]
                                // plus reply C gives [C, A, B].
                                ArrayList<NewComment> comments = new ArrayList<>();
                                if (responseComment != null) {
                                    comments.add(0, responseComment);
                                }

                                if (punto != null && punto.getComentarios() != null) {
                                    comments.addAll(punto.getComentarios());
                                }

                                // Writing the merged list back means the next comment sent is
                                // added to it rather than to the original list.
                                if (punto != null) punto.setComentarios(comments);

                                // refreshComments does nothing while an adapter exists, so
                                // clearing it here forces a new adapter bound to the merged list.
                                mAdapter = null;

                                refreshComments(comments);

                                tv_no_comments.setVisibility(View.GONE);
                                rv_values.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t) {
                            // A network failure is only logged; the dialog is already closed and
                            // the user gets no message.
                            Log.e("onFailure", t.toString());
                        }
                    });

                    dialog.dismiss();
                }).show();
    }

    /**
     * Acts only when the view has been created and no adapter exists yet. It then sets a
     * one-column grid, which lays rows out like a vertical list, and attaches an adapter whose
     * click handler does nothing.
     */
    final void refreshComments(ArrayList<NewComment> comments) {
        if (rv_values != null) {
            if (mAdapter == null) {
                GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 1);
                rv_values.setLayoutManager(gridLayoutManager);
                mAdapter = new CommentAdapter(getActivity(), comments, new ItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {

                    }
                });
                // Tells the RecyclerView that changes to its items never change its own size, so
                // it can skip re-measuring itself.
                rv_values.setHasFixedSize(true);
                rv_values.setAdapter(mAdapter);
            }
        }
    }

    /**
     * The listeners work on the icons of the dialog view passed in. Tapping icon i sets score to i
     * + 1, tints icons 0 to i with the highlight colour and the rest grey. For example, tapping
     * iv_score_2 gives score 3 with the first three icons highlighted.
     */
    private void handleScore(ViewGroup viewGroup) {
        ImageView iv_score_0 = (ImageView) viewGroup.findViewById(R.id.iv_score_0);
        ImageView iv_score_1 = (ImageView) viewGroup.findViewById(R.id.iv_score_1);
        ImageView iv_score_2 = (ImageView) viewGroup.findViewById(R.id.iv_score_2);
        ImageView iv_score_3 = (ImageView) viewGroup.findViewById(R.id.iv_score_3);
        ImageView iv_score_4 = (ImageView) viewGroup.findViewById(R.id.iv_score_4);
        ImageView iv_score_5 = (ImageView) viewGroup.findViewById(R.id.iv_score_5);

        iv_score_0.setOnClickListener(view -> {
            score = 1;

            tintOrange(iv_score_0);
            tintGray(iv_score_1);
            tintGray(iv_score_2);
            tintGray(iv_score_3);
            tintGray(iv_score_4);
            tintGray(iv_score_5);
        });

        iv_score_1.setOnClickListener(view -> {
            score = 2;

            tintOrange(iv_score_0);
            tintOrange(iv_score_1);
            tintGray(iv_score_2);
            tintGray(iv_score_3);
            tintGray(iv_score_4);
            tintGray(iv_score_5);
        });

        iv_score_2.setOnClickListener(view -> {
            score = 3;

            tintOrange(iv_score_0);
            tintOrange(iv_score_1);
            tintOrange(iv_score_2);
            tintGray(iv_score_3);
            tintGray(iv_score_4);
            tintGray(iv_score_5);
        });

        iv_score_3.setOnClickListener(view -> {
            score = 4;

            tintOrange(iv_score_0);
            tintOrange(iv_score_1);
            tintOrange(iv_score_2);
            tintOrange(iv_score_3);
            tintGray(iv_score_4);
            tintGray(iv_score_5);
        });

        iv_score_4.setOnClickListener(view -> {
            score = 5;

            tintOrange(iv_score_0);
            tintOrange(iv_score_1);
            tintOrange(iv_score_2);
            tintOrange(iv_score_3);
            tintOrange(iv_score_4);
            tintGray(iv_score_5);
        });

        // The last icon gives the top score of 6 and highlights all six icons.
        iv_score_5.setOnClickListener(view -> {
            score = 6;

            tintOrange(iv_score_0);
            tintOrange(iv_score_1);
            tintOrange(iv_score_2);
            tintOrange(iv_score_3);
            tintOrange(iv_score_4);
            tintOrange(iv_score_5);
        });
    }

    private void tintOrange(ImageView imageView) {
        // SRC_ATOP paints the colour only over the icon's visible pixels, so its shape and
        // transparency stay the same.
        imageView.setColorFilter(getResources().getColor(R.color.color_text_over_bg), PorterDuff.Mode.SRC_ATOP);
    }

    private void tintGray(ImageView imageView) {
        imageView.setColorFilter(getResources().getColor(R.color.grey), PorterDuff.Mode.SRC_ATOP);
    }
}
