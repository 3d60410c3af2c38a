/*
 * Shows one news item received in the fragment arguments: its title, its text collapsed behind a
 * view-more link, its image or a placeholder, a label for the linked item, and lists of comments
 * and likes. onCreateView fills the views, wires the listeners and starts getComments. getComments
 * then runs getLikes once the comments answer arrives, so likes always load after comments.
 * Sending or deleting a comment calls the API and reloads comments, which reloads likes in turn.
 * Tapping the type label fetches the linked route, point, event or travel and opens a detail
 * screen for it.
 */
package com.quamefen.quamefen.Presentation.ui.news;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.ceylonlabs.imageviewpopup.ImagePopup;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.Evento;
import com.quamefen.quamefen.Domain.New;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Domain.Punto;
import com.quamefen.quamefen.Domain.Ruta;
import com.quamefen.quamefen.Domain.TypePlace;
import com.quamefen.quamefen.Domain.Viaje;
import com.quamefen.quamefen.Presentation.ui.dashboard.ItemClickListener;
import com.quamefen.quamefen.Presentation.ui.friends.FriendDetailFragment;
import com.quamefen.quamefen.Presentation.ui.friends.FriendsAdapter;
import com.quamefen.quamefen.Presentation.ui.poi.PoiFragment;
import com.quamefen.quamefen.Presentation.ui.route.RouteFragment;
import com.quamefen.quamefen.Presentation.ui.route.RouteFragment_;
import com.quamefen.quamefen.Presentation.ui.travel.TravelActivity;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseFragment;
import com.quamefen.quamefen.Presentation.ui.utilities.ImageGalleryDialogFragment;
import com.quamefen.quamefen.Presentation.ui.utilities.PhotosFragmentAdapter;
import com.quamefen.quamefen.R;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NewDetailFragment extends BaseFragment {

  /**
   * Number of lines the text keeps while collapsed; passed to makeTextViewResizable for the first
   * collapse.
   */
  private int MAX_LINES = 3;
  /**
   * News item read from the "new" argument; most of the handlers below dereference it.
   */
  private New mNew;
  private TextView comment_tv;
  private RecyclerView.Adapter mLikesAdapter;
  private Ruta mRoute;
  private TextView showItem_tv;
  private TextView bt_send_message;
  private RecyclerView.Adapter mCommentsAdapter;
  private GridLayoutManager mLayoutManager;
  private RecyclerView comments_rv;
  private RecyclerView likes_rv;
  private FrameLayout likes_fl;
  private TextView likes_tv;
  private LinearLayout like_ll;
  private EditText et_message;
  private ViewPager vp_photos;
  private TextView title_tv;
  private TextView close_likes_tv;
  private ImageView new_iv;
  /**
   * Users who liked the news; set only by the first refreshDataLikes call and read by the like
   * toggle to decide whether the overlay may open.
   */
  private ArrayList<NewUser> usersLikes;
  /**
   * List behind the comments adapter; click and swipe handlers look up rows by position in it, so
   * it must match what the adapter shows.
   */
  private ArrayList<New.Comment> comments;

  /**
   * The two parameters are not stored; the fragment's data comes only from the "new" and "route"
   * entries read in onCreateView.
   */
  public static NewDetailFragment newInstance(String param1, String param2) {
    NewDetailFragment fragment = new NewDetailFragment();
    Bundle args = new Bundle();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getArguments();
  }

  /**
   * Binds every view before reading mNew, because the listeners set up below use these fields.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.fragment_new_detail, container, false);

    showItem_tv = view.findViewById(R.id.showItem_tv);
    new_iv = view.findViewById(R.id.new_iv);
    title_tv = view.findViewById(R.id.title_tv);
    comment_tv = view.findViewById(R.id.comment_tv);
    // Lets a long comment scroll inside its box; makeTextViewResizable later swaps this for
    // LinkMovementMethod so the view-more link can be tapped.
    comment_tv.setMovementMethod(new ScrollingMovementMethod());
    comments_rv = view.findViewById(R.id.comments_rv);
    likes_tv = view.findViewById(R.id.likes_tv);
    likes_rv = view.findViewById(R.id.likes_rv);
    likes_fl = view.findViewById(R.id.likes_fl);
    close_likes_tv = view.findViewById(R.id.close_likes_tv);
    et_message = view.findViewById(R.id.et_message);
    bt_send_message = view.findViewById(R.id.bt_send_message);
    like_ll = view.findViewById(R.id.like_ll);
    vp_photos = view.findViewById(R.id.vp_photos);

    // Both are Serializable arguments; "route" is only handed on to the photo pager adapter.
    mNew = (New) getArguments().getSerializable("new");
    mRoute = (Ruta) getArguments().getSerializable("route");
    String viewMore;

    if (mNew != null) {

      title_tv.setText(mNew.getTitulo());
      comment_tv.setText(mNew.getComentario());

      // A news item with an empty comment shows its description instead.
      if (mNew.getComentario().equals("")) {
        comment_tv.setText(mNew.getDescripcion());
      }

      viewMore = getResources().getString(R.string.viewMore);
      int lines = comment_tv.getLineCount();
      // Only texts of 60 or more characters get the collapse link; the cut waits for layout, since
      // the line count is not known until then.
      if (comment_tv.getText().toString().length() >= 60) {
        makeTextViewResizable(getActivity(), comment_tv, MAX_LINES, viewMore, true);
      }

      // For example, 5 likes shows "Likes 5".
      likes_tv.setText("Likes " + mNew.getLikes());

      // A null or empty image URL both fall back to the placeholder drawable, and in those cases
      // the photo pager is never set up.
      if(mNew.getImagen() != null){

        if(!mNew.getImagen().equals("")){
          Glide.with(getActivity()).load(mNew.getImagen()).into(new_iv);
          List<String> images = new ArrayList<>();
          // For a route news item with a placeholder, the pager list becomes ["ruta", imageUrl],
          // so the "ruta" entry is page 0 and the image is page 1.
          if (mNew.getType().equals("ruta") && mNew.hasPlaceholder()) {
            images.add("ruta");
          }
          images.add(mNew.getImagen());
          setUpViewPagerPhotos(images);
        } else {
          Picasso.with(getActivity())
                  .load(R.drawable.empty_img)
                  .centerInside()
                  .fit()
                  .into(new_iv);
        }

      } else {
        Picasso.with(getActivity())
                .load(R.drawable.empty_img)
                .centerInside()
                .fit()
                .into(new_iv);
      }

      // Maps the four known types to their label text; any other type hides the label, so its
      // click listener cannot be reached by tapping.
      if(mNew.getType().equals("ruta")) {
        showItem_tv.setText(R.string.ruta);
      } else {
        if(mNew.getType().equals("punto")) {
          showItem_tv.setText(R.string.punto);
        } else {
          if(mNew.getType().equals("evento")) {
            showItem_tv.setText(R.string.evento);
          } else {
            if(mNew.getType().equals("viaje")) {
              showItem_tv.setText(R.string.viaje);
            } else {
              showItem_tv.setVisibility(View.GONE);
            }
          }
        }
      }
    }

    // Opens the image full screen on a black background; nothing happens when the URL is null or
    // empty.
    new_iv.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {

        if(mNew.getImagen() != null){
          if(!mNew.getImagen().equals("")){
            List<String> photo = Arrays.asList(mNew.getImagen());
            ImagePopup fullImage = new ImagePopup(getActivity());
            fullImage.setBackgroundColor(Color.BLACK);
            fullImage.setFullScreen(true);
            fullImage.initiatePopupWithGlide(mNew.getImagen());
            fullImage.viewPopup();
          }
        }
      }
    });

    // Toggles the likes overlay, but only once likes have loaded and at least one user is in the
    // list.
    like_ll.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (usersLikes == null) {
          return;
        }
        if (usersLikes.size() == 0) {
          return;
        }

        if (likes_fl.getVisibility() == View.GONE) {
          likes_fl.setVisibility(View.VISIBLE);
        } else {
          likes_fl.setVisibility(View.GONE);
        }
      }
    });

    // Closes the overlay without touching the loaded list.
    close_likes_tv.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        likes_fl.setVisibility(View.GONE);
      }
    });

    bt_send_message.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        sendComment();
      }
    });

    // idclon defaults to 1 and is otherwise parsed from the news item's string, e.g. "7" gives 7;
    // it is passed on to each item loader.
    showItem_tv.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        int idclon = 1;

        if (mNew.getIdclon() != null) {
          if (!mNew.getIdclon().equals("")) {
            idclon = Integer.valueOf(mNew.getIdclon());
          }
        }

        if (mNew.getType().equals("ruta")) {
          getRoute(mNew.getIdItem(), idclon);
        } else {
          if (mNew.getType().equals("punto")) {
            getPoint(mNew.getIdItem(), idclon);
          } else {
            if (mNew.getType().equals("evento")) {
              getEvent(mNew.getIdItem(), idclon);
            } else {
              if (mNew.getType().equals("viaje")) {
                getTravel(mNew.getIdItem(), idclon);
              } else {
                showItem();
              }
            }
          }
        }
      }
    });

    // Starts the comments-then-likes loading chain; the results arrive asynchronously after the
    // view is returned.
    getComments();
    return view;
  }

  /**
   * Builds a pager adapter over the given entries; tapping a page opens a cancelable gallery
   * dialog starting at the tapped position.
   */
  protected void setUpViewPagerPhotos(final List<String> photos) {

    PhotosFragmentAdapter mPhotosAdapter = new PhotosFragmentAdapter(getActivity().getSupportFragmentManager(), mRoute);

    mPhotosAdapter.setup(photos, position -> {
      ImageGalleryDialogFragment diagFragm = ImageGalleryDialogFragment.newInstance();
      diagFragm.setup(photos, position);

      diagFragm.setCancelable(true);
      diagFragm.show(
              getActivity().getSupportFragmentManager(),
              diagFragm.getClass().getSimpleName());
    });

    // Clearing the adapter first makes the pager drop the pages of any earlier adapter before the
    // new one is bound.
    vp_photos.setAdapter(null);
    vp_photos.setAdapter(mPhotosAdapter);
  }

  private void showItem() {

    if (mNew.getType().equals("ruta")) {

    } else {
      if (mNew.getType().equals("punto")) {

      } else {
        if (mNew.getType().equals("evento")) {

        } else {
          if (mNew.getType().equals("viaje")) {

          }
        }
      }
    }
  }

  /**
   * Posts a comment with the current user's id, the fixed language "es", the news id and the typed
   * text.
   */
  private void sendComment() {

    String idUser = null;
    NewUser user = UserService.getNewUser(getActivity());
    if (user != null) {
      if (user.getId() != null) {
        idUser = user.getId();
      }
    }

    // Asks UserService a second time when the first lookup gave no id.
    if (idUser == null) {
      user = UserService.getNewUser(getActivity());
      idUser = user.getId();
    }

    JsonObject options = new JsonObject();
    try {
      options.addProperty("idusuario", idUser);
      options.addProperty("lang", "es");
      options.addProperty("idnoticia", mNew.getId());
      options.addProperty("comentario", et_message.getText().toString());
    } catch (JsonIOException e) {
      e.printStackTrace();
    }

    Call<JsonObject> request = new RestClient().getApiService().sendNewComment(options);

    request.enqueue(new Callback<JsonObject>() {
      @Override
      public void onResponse(Call<JsonObject> call,
                             Response<JsonObject> response) {
        // A missing body keeps the typed text, so the user can retry; a body clears the field and
        // reloads comments, and that reload also reloads likes.
        if (response.body() == null) {

          return;
        }

        et_message.setText("");

        getComments();
      }

      @Override
      public void onFailure(Call<JsonObject> call, Throwable t) {
        Log.e("onFailure", t.toString());
      }
    });
  }

  /**
   * Loads the first page (0) of comments in "es" and then triggers getLikes.
   */
  private void getComments() {

    final Call<JsonArray> request =
        new RestClient().getApiService().getNewComments(mNew.getId(), "es", 0);

    request.enqueue(new Callback<JsonArray>() {
      @Override
      public void onResponse(Call<JsonArray> call,
                             Response<JsonArray> response) {
        // Even with an error answer, likes are still requested; a network failure in onFailure
        // stops the chain, so likes are not loaded then.
        if (response.body() == null) {
          getLikes();
          return;
        }
        String json = response.body().toString();
        Type listType = new TypeToken<List<New.Comment>>() {
        }.getType();

        // Gson turns the JSON array into New.Comment objects via the TypeToken's generic type.
        ArrayList<New.Comment> comments = new Gson().fromJson(json, listType);

        // Nulling the adapter forces refreshDataComments to build a fresh adapter for the new
        // list; an empty result still rebuilds it so stale comments disappear.
        if (comments != null) {
          if (comments.size() > 0) {
            mCommentsAdapter = null;
            refreshDataComments(comments);
          } else {
            mCommentsAdapter = null;
            refreshDataComments(new ArrayList<New.Comment>());
          }
        }
        getLikes();
      }

      @Override
      public void onFailure(Call<JsonArray> call, Throwable t) {
        Log.e("onFailure", t.toString());
      }
    });
  }

  /**
   * Loads the first page of likes in "es"; a null body or an empty list leaves the likes state as
   * it was.
   */
  private void getLikes() {

    final Call<JsonArray> request =
            new RestClient().getApiService().getNewLikes(mNew.getId(), "es", 0);

    request.enqueue(new Callback<JsonArray>() {
      @Override
      public void onResponse(Call<JsonArray> call,
                             Response<JsonArray> response) {
        if (response.body() == null) {
          return;
        }
        String json = response.body().toString();
        Type listType = new TypeToken<List<NewUser>>() {
        }.getType();

        ArrayList<NewUser> users = new Gson().fromJson(json, listType);
        if (users != null) {
          if (users.size() > 0) {
            refreshDataLikes(users);
          }
        }
      }

      @Override
      public void onFailure(Call<JsonArray> call, Throwable t) {
        Log.e("onFailure", t.toString());
      }
    });
  }

  /**
   * Stores the list before the view check, so swipe and click lookups use the newest data even if
   * the view is gone.
   */
  public void refreshDataComments(final ArrayList<New.Comment> loadedComments) {

    comments = loadedComments;

    if (comments_rv == null) return;

    // Only builds the adapter when none exists; getComments nulls it before each call, so every
    // reload builds a new one.
    if (mCommentsAdapter == null) {

      mLayoutManager = new GridLayoutManager(getActivity(), 1);
      comments_rv.setLayoutManager(mLayoutManager);
      mCommentsAdapter = new NewCommentsAdapter(getActivity(), comments,
              new ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {

                  // Opens the author's profile; a comment without an author does nothing on tap.
                  New.Comment comment = comments.get(position);

                  if(comment.getUsuario() != null) {
                    Bundle b = new Bundle();
                    b.putSerializable("user", comment.getUsuario());
                    FriendDetailFragment friendDetailFragment = new FriendDetailFragment();
                    friendDetailFragment.setArguments(b);
                    addDetailFragment(friendDetailFragment);
                  }
                }
              });

      // Swipe left only and no drag directions, so onMove is never used to reorder.
      ItemTouchHelper.SimpleCallback itemTouchHelperCallback =

              new ItemTouchHelper.SimpleCallback(
                      0, ItemTouchHelper.LEFT) {
                @Override
                public boolean onMove(RecyclerView recyclerView,
                                      RecyclerView.ViewHolder viewHolder,
                                      RecyclerView.ViewHolder target) {

                  return false;
                }

                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder,
                                     int swipeDir) {

                  // The adapter position maps the swiped row back to the comment in the comments
                  // list.
                  final int position = viewHolder.getAdapterPosition();
                  final New.Comment mComment = comments.get(position);

                  // Only the comment's author gets the delete dialog. Swiping another user's
                  // comment, or one without an author, shows nothing.
                  if(mComment.getUsuario() != null && UserService.getNewUser(getActivity()).getId().equals(mComment.getUsuario().getId())) {
                    String message = getResources().getString(R.string.eliminar_comentario);
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);

                    builder
                            .setTitle(getResources().getString(R.string.app_name))
                            .setMessage(message)
                            .setNegativeButton(
                                    getResources().getString(R.string.no),
                                    new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog, int id) {
                                        // Dismisses the dialog without deleting anything.
                                        return;
                                      }
                                    })
                            .setPositiveButton(
                                    getResources().getString(R.string.si),
                                    new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(final DialogInterface dialog, int id) {
                                        // Deletion goes through the API; the list is rebuilt from
                                        // the server afterwards rather than edited locally.
                                        removeComment(mComment);
                                      }
                                    })
                            .show();
                  }
                }

                // The empty body replaces the default drawing, so the swiped row is not painted
                // sliding under the finger.
                @Override
                public void onChildDraw(Canvas canvas,
                                        RecyclerView recyclerView,
                                        RecyclerView.ViewHolder viewHolder,
                                        float dX,
                                        float dY,
                                        int actionState,
                                        boolean isCurrentlyActive) {
                }
              };

      ItemTouchHelper itemTouchHelper =
              new ItemTouchHelper(itemTouchHelperCallback);
      // Attaching before setting the adapter keeps swipes on this RecyclerView routed to the
      // callback above.
      itemTouchHelper.attachToRecyclerView(comments_rv);

      comments_rv.setAdapter(mCommentsAdapter);
    }
  }

  /**
   * Sends the user id, language "es", news id and comment id, with a progress indicator shown
   * while the request runs.
   */
  public void removeComment(New.Comment comment) {

    String idUser = null;
    NewUser user = UserService.getNewUser(getActivity());
    if (user != null) {
      if (user.getId() != null) {
        idUser = user.getId();
      }
    }

    if (idUser == null) {
      user = UserService.getNewUser(getActivity());
      idUser = user.getId();
    }

    JsonObject options = new JsonObject();

    try {
      options.addProperty("idusuario", idUser);
      options.addProperty("lang", "es");
      options.addProperty("idnoticia", mNew.getId());
      options.addProperty("idcomentario", comment.getId());
    } catch (JsonIOException e) {
      e.printStackTrace();
    }

    final Call<JsonObject> request =
            new RestClient().getApiService().deleteComment(options);

    showProgress();
    request.enqueue(new Callback<JsonObject>() {
      // Any answer, with or without a body, hides the progress and reloads comments from the
      // server.
      @Override public void onResponse(Call<JsonObject> call,
                                       Response<JsonObject> response) {
        dismissProgress();
        getComments();
      }

      @Override public void onFailure(Call<JsonObject> call, Throwable t) {
        dismissProgress();
        Log.e("onFailure", t.toString());
      }
    });
  }

  /**
   * Builds the likes list only on the first call; later calls leave both the adapter and
   * usersLikes unchanged.
   */
  public void refreshDataLikes(final ArrayList<NewUser> users) {

    if (likes_rv == null) return;

    if (mLikesAdapter == null) {

      usersLikes = users;

      mLayoutManager = new GridLayoutManager(getActivity(), 1);
      likes_rv.setLayoutManager(mLayoutManager);
      mLikesAdapter = new FriendsAdapter(getActivity(), users, false,
              new ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {

                  // Tapping a liker closes the overlay first and then opens that user's profile.
                  likes_fl.setVisibility(View.GONE);

                  NewUser user = users.get(position);
                  Bundle b = new Bundle();
                  b.putSerializable("user", user);
                  FriendDetailFragment friendDetailFragment = new FriendDetailFragment();
                  friendDetailFragment.setArguments(b);
                  addDetailFragment(friendDetailFragment);
                }
              });
      likes_rv.setAdapter(mLikesAdapter);
    }
  }

  /**
   * Needs no network call: the route is opened by id, with the TypePlace ordinal stored under the
   * key "1" and idclon as a string, e.g. 1 becomes "1".
   */
  public void getRoute(String idRoute, int idclon) {

    Bundle b = new Bundle();
    b.putInt("1", TypePlace.route.ordinal());
    b.putSerializable("routeId", idRoute);
    b.putSerializable("idclon", "" + idclon);
    RouteFragment routeFragment = RouteFragment_.builder().build();
    routeFragment.setArguments(b);
    addDetailFragment(routeFragment);
  }

  /**
   * Resolves the user id first; with no id from either lookup, no request is sent and nothing
   * opens.
   */
  public void getPoint(String idPoi, int idclon) {

    String idUser = null;
    NewUser user = UserService.getNewUser(getActivity());
    if (user != null) {
      if (user.getId() != null) {
        idUser = user.getId();
      }
    }

    if (idUser == null) {
      user = UserService.getNewUser(getActivity());
      if (user != null) {
        idUser = user.getId();
      }
    }

    if (idUser == null) return;

    // Point id, user id, the two "0" strings and idclon are passed through to the API as given.
    final Call<JsonObject> request =
            new RestClient().getApiService().getPoint(idPoi, idUser, "0", "0", idclon);

    showProgress();
    request.enqueue(new Callback<JsonObject>() {
      @Override public void onResponse(Call<JsonObject> call,
                                       Response<JsonObject> response) {

        // An error answer has no body: nothing opens.
        if (response.body() == null) {
          dismissProgress();
          return;
        }
        String json = response.body().toString();
        Type listType = new TypeToken<Punto>() {}.getType();

        // The JSON object becomes a Punto, which is handed to PoiFragment under "poi" with the poi
        // ordinal under "1".
        Punto mPoi = new Gson().fromJson(json, listType);

        Bundle b = new Bundle();
        b.putInt("1", TypePlace.poi.ordinal());
        b.putSerializable("poi", mPoi);
        PoiFragment poiFragment = new PoiFragment();
        poiFragment.setArguments(b);
        addDetailFragment(poiFragment);
        dismissProgress();
      }

      @Override public void onFailure(Call<JsonObject> call, Throwable t) {
        dismissProgress();
        Log.e("onFailure", t.toString());
      }
    });
  }

  /**
   * Fetches the event without a user id and shows progress until the answer or failure arrives.
   */
  public void getEvent(String idEvent, int idclon) {

    final Call<JsonObject> request =
            new RestClient().getApiService().getEvent(idEvent, "0", "0", idclon);

    showProgress();
    request.enqueue(new Callback<JsonObject>() {
      @Override public void onResponse(Call<JsonObject> call,
                                       Response<JsonObject> response) {

        // An error answer has no body: nothing opens.
        if (response.body() == null) {
          dismissProgress();
          return;
        }
        String json = response.body().toString();
        Type listType = new TypeToken<Evento>() {
        }.getType();

        // The JSON object becomes an Evento, passed to PoiFragment under "evento" with the route
        // ordinal stored under "1".
        Evento evento = new Gson().fromJson(json, listType);

        Bundle b = new Bundle();
        b.putInt("1", TypePlace.route.ordinal());
        b.putSerializable("evento", evento);
        PoiFragment poiFragment = new PoiFragment();
        poiFragment.setArguments(b);
        addDetailFragment(poiFragment);

        dismissProgress();
      }

      @Override public void onFailure(Call<JsonObject> call, Throwable t) {
        dismissProgress();
        Log.e("onFailure", t.toString());
      }
    });
  }

  /**
   * Reads the user id directly from UserService, then fetches the travel with it.
   */
  public void getTravel(String idTravel, int idclon) {

    NewUser newUser =
            UserService.getNewUser(getActivity());

    String idUser = newUser.getId();

    final Call<JsonObject> request =
            new RestClient().getApiService().getTravel(idTravel, idUser, "0", "0", idclon);

    showProgress();
    request.enqueue(new Callback<JsonObject>() {
      @Override
      public void onResponse(Call<JsonObject> call,
                             Response<JsonObject> response) {

        // An error answer has no body: nothing opens.
        if (response.body() == null) {
          dismissProgress();
          return;
        }
        String json = response.body().toString();
        Type listType = new TypeToken<Viaje>() {}.getType();

        // The parsed Viaje is sent as the "viaje" extra to TravelActivity rather than shown as a
        // fragment in this screen.
        Viaje viaje = new Gson().fromJson(json, listType);

        Intent i = new Intent(getActivity(), TravelActivity.class);
        i.putExtra("viaje", viaje);
        startActivity(i);

        dismissProgress();
      }

      @Override
      public void onFailure(Call<JsonObject> call, Throwable t) {
        dismissProgress();
        Log.e("onFailure", t.toString());
      }
    });
  }

  /**
   * The tag keeps the full text from the first call, so later expand and collapse passes restore
   * the whole text, not a truncated one.
   */
  public static void makeTextViewResizable(final FragmentActivity activity,
                                           final  TextView tv,
                                           final int maxLine,
                                           final  String expandText,
                                           final boolean viewMore) {

    if (tv.getTag() == null) {
      tv.setTag(tv.getText());
    }
    ViewTreeObserver vto = tv.getViewTreeObserver();
    // Line ends are only known after layout, so the cut runs in a global-layout listener that
    // removes itself and fires once per call.
    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

      @SuppressWarnings("deprecation")
      @Override
      public void onGlobalLayout() {

        ViewTreeObserver obs = tv.getViewTreeObserver();
        obs.removeGlobalOnLayoutListener(this);
        int lineEndIndex;
        String text;

        // Room for the link is its length plus one for the space added before it; an empty link
        // needs no space.
        int expandTextLg = expandText.length();
        if (!expandText.equals("")) expandTextLg += 1;

        // maxLine 0 keeps only the first line; maxLine greater than 0 with at least that many
        // lines cuts at the end of line maxLine - 1. For example, a third line ending at index 120
        // with an 8-character link gives 111 characters, a space and the link: 120 in all.
        if (maxLine == 0) {
          lineEndIndex = tv.getLayout().getLineEnd(0);
          text =
                  tv.getText().subSequence(0, lineEndIndex - expandTextLg)
                          + " " + expandText;
        } else if (maxLine > 0 && tv.getLineCount() >= maxLine) {
          lineEndIndex = tv.getLayout().getLineEnd(maxLine - 1);
          text =
                  tv.getText().subSequence(0, lineEndIndex - expandTextLg)
                          + " " + expandText;
        } else {
          // Used for maxLine -1 (expanded) or text with fewer lines than maxLine: the whole text
          // is kept and the link is appended after it.
          int lineCount = tv.getLayout().getLineCount() - 1;
          lineEndIndex = tv.getLayout().getLineEnd(lineCount);
          text =
                  tv.getText().subSequence(0, lineEndIndex)+ " " + expandText;
        }
        // The result goes through Html.fromHtml, which treats a raw newline as plain whitespace.
        // The text is escaped so any markup in it shows as written; turning newlines into <br>
        // keeps the line breaks.
        text = TextUtils.htmlEncode(text).replace("\n", "<br>");
        tv.setText(text);
        // Needed so the ClickableSpan added next reacts to taps.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        // The escaped HTML is parsed back into a Spanned before the spans are added, and
        // lineEndIndex is passed as the callee's maxLine argument.
        tv.setText(
                addClickablePartTextViewResizable(activity,
                        Html.fromHtml(tv.getText().toString()), tv,
                        lineEndIndex, expandText, viewMore),
                TextView.BufferType.SPANNABLE);
      }
    });
  }

  /**
   * Adds a clickable span over the first occurrence of the link text, and colors the last
   * link-length characters.
   */
  private static SpannableStringBuilder
  addClickablePartTextViewResizable(final FragmentActivity activity,
                                    final Spanned strSpanned,
                                    final  TextView textView,
                                    final int maxLine,
                                    final  String spanableText,
                                    final boolean viewMore) {

    String str = strSpanned.toString();
    SpannableStringBuilder ssb = new SpannableStringBuilder(strSpanned);

    // If the link text does not occur in the shown text, no click span is added and the text
    // cannot be toggled.
    if (str.contains(spanableText)) {
      ssb.setSpan(new ClickableSpan() {
        @Override
        public void onClick(View widget) {
          // Setting the layout params again requests a new layout, so the listener registered by
          // the next makeTextViewResizable call fires.
          textView.setLayoutParams(textView.getLayoutParams());
          textView.setText(textView.getTag().toString(),
                  TextView.BufferType.SPANNABLE);
          textView.invalidate();
          String viewLessText = activity.getResources().getString(R.string.viewLess);
          String viewMoreText = activity.getResources().getString(R.string.viewMore);
          // A view-more link expands the text (maxLine -1, view-less label); a view-less link
          // collapses it back to 3 lines with the view-more label.
          if (viewMore) {
            makeTextViewResizable(activity, textView, -1, viewLessText, false);
          } else {

            makeTextViewResizable(activity, textView, 3, viewMoreText, true);
          }
        }
      }, str.indexOf(spanableText),
              str.indexOf(spanableText) + spanableText.length(), 0);
    }
    // The link was appended at the end, so the last spanableText.length() characters are the link;
    // texts no longer than the link get no color.
    if (strSpanned.length() > spanableText.length()) {
      int spanableTextLg = spanableText.length();
      ssb.setSpan(new ForegroundColorSpan(activity.getResources().getColor(
                      R.color.color_primary)),
              strSpanned.length() -
                      spanableTextLg,
              strSpanned.length(),
              Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    return ssb;
  }
}
