/*
 * Lets the user write a post with an optional image or video, tied to a point, route, event or
 * travel passed in the launching Intent, or edit an existing post. onCreate reads the extras,
 * fills the title and, in edit mode, the old comment and image, then wires the buttons. Adding
 * media goes through a storage-permission check and two dialogs to the camera, the gallery or a
 * video chooser. A chosen video then passes through onActivityResult to the trimmer and back.
 * Publishing calls shareVideo when filePathVideo is set, else shareImage; on success it broadcasts
 * "refreshNews" and finishes.
 */
package com.quamefen.quamefen.Presentation.ui.news;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.fuck_boilerplate.rx_paparazzo.RxPaparazzo;
import com.google.gson.JsonObject;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.Evento;
import com.quamefen.quamefen.Domain.New;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Domain.Punto;
import com.quamefen.quamefen.Domain.Ruta;
import com.quamefen.quamefen.Domain.Viaje;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseActivity;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseApp;
import com.quamefen.quamefen.Presentation.ui.utilities.FilePath;
import com.quamefen.quamefen.Presentation.ui.video.VideoTrimActivity;
import com.quamefen.quamefen.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.net.URLConnection;
import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;

public class PublishActivity extends BaseActivity {


    /**
     * Only displays the parent item's title; nothing reads it back when publishing.
     */
    private TextView et_title;
    private ImageView image_iv;
    private TextView publish_tv;
    private EditText et_comment;
    private Button bt_add_photo;
    private TextView cancel_tv;
    /**
     * Local path set by loadImage after a camera or gallery pick; shareImage uploads it only when
     * it is non-empty.
     */
    private String filePathImage;
    /**
     * Parent item extras; any of these four may be null. They supply the title and the ids sent
     * with a new post.
     */
    private Evento event;
    private Ruta route;
    private Punto poi;
    private Viaje travel;
    /**
     * Read from extras in onCreate, but shareImage and shareVideo declare locals named idPunto,
     * idRuta, idEvento and idViaje that shadow these fields, so the uploads take their ids from
     * the objects above and from mNew.
     */
    private String idEvento;
    private String idMuro;
    private String idPunto;
    private String idRuta;
    private String idViaje;
    /**
     * Post being edited or referenced; its type and item id override the target ids, and in edit
     * mode its id is sent to editNew.
     */
    private New mNew;
    private NewUser u;
    /**
     * First holds the filesystem path resolved from the picked video, then the string form of the
     * URI returned by the trimmer; a non-empty value makes publish send a video.
     */
    private String filePathVideo;
    /**
     * Kept so the preview can be drawn from the originally picked video once the trimmer returns.
     */
    private Uri selectedVideoUri;
    private boolean edit = false;
    /**
     * Request code for the video chooser, compared in onActivityResult.
     */
    private int SELECT_VIDEO = 333;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_publish);
        // Current user; their id is sent as the user part of every upload.
        u = UserService.getNewUser(this);

        image_iv=(ImageView)findViewById(R.id.iv_preview);
        publish_tv=(TextView)findViewById(R.id.publish_tv);
        cancel_tv=(TextView)findViewById(R.id.cancel_tv);
        et_title=(TextView)findViewById(R.id.et_title);
        bt_add_photo=(Button)findViewById(R.id.bt_add_photo);
        et_comment=(EditText)findViewById(R.id.et_comment);

        event = (Evento)getIntent().getSerializableExtra("event");
        route = (Ruta)getIntent().getSerializableExtra("route");
        poi= (Punto)getIntent().getSerializableExtra("poi");
        travel = (Viaje)getIntent().getSerializableExtra("viaje");
        mNew= (New)getIntent().getSerializableExtra("new");
        idEvento=getIntent().getStringExtra("idEvento");
        idMuro=getIntent().getStringExtra("idMuro");
        idPunto=getIntent().getStringExtra("idPunto");
        idRuta=getIntent().getStringExtra("idRuta");
        idViaje=getIntent().getStringExtra("idviaje");
        edit = getIntent().getBooleanExtra("edit",false);

        // Checked in the order poi, route, event, travel, each overwriting the last, so with both
        // route and event present the event title shows unless a travel is present too.
        if(poi != null){
            et_title.setText(poi.getTitle());
        }
        if(route != null){
            et_title.setText(route.getTitle());
        }
        if(event != null){
            et_title.setText(event.getTitle());
        }
        if(travel != null){
            et_title.setText(travel.getTitulo());
        }
        // The old image is only shown, not stored in filePathImage, so an edit uploads no file
        // unless a new one is picked.
        if(edit){
            if(mNew != null){
                et_comment.setText(mNew.getComentario());
                if(mNew.getImagen() != null && !mNew.getImagen().equals("")){
                    Picasso.with(this).load(mNew.getImagen()).centerInside().fit().into(image_iv);
                }
            }
        }

        bt_add_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both read and write storage must be granted before any media dialog opens.
                if ((ContextCompat.checkSelfPermission(PublishActivity.this,
                        android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) && ContextCompat.checkSelfPermission(PublishActivity.this,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    // Ask before replacing an image already attached to the edited post
                    if(edit && mNew != null && mNew.getImagen() != null && !mNew.getImagen().equals("")) {
                        new AlertDialog.Builder(PublishActivity.this, R.style.AlertDialogCustom)
                                .setTitle(getResources().getString(R.string.app_name))
                                .setMessage(R.string.cambiar_imagen_publicacion)
                                .setPositiveButton(getResources().getString(R.string.si), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        showDialogTakeImage(image_iv);
                                    }}).setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).show();
                        // Returns so the media dialog opens only through the confirmation's Yes
                        // button.
                        return;
                    }
                    showDialogTakeImage(image_iv);
                    return;
                }
                // Asked on every tap, also after a denial (when the system says a rationale should
                // be shown), until the user grants it or tells the system not to ask again.
                ActivityCompat.requestPermissions(PublishActivity.this,
                        new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 9090);

            }
        });
        publish_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A processed video takes priority: if both an image and a video were chosen, only
                // the video is sent.
                if(!TextUtils.isEmpty(filePathVideo)){
                    shareVideo();
                }else {
                    shareImage();
                }

            }
        });
        cancel_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without sending anything.
                finish();
            }
        });

    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Camera opens directly; gallery leads to a second dialog that chooses between photo and
     * video. The accent colour comes from the theme's colorPrimary, with colorPrimaryDefault as
     * fallback.
     */
    private void showDialogTakeImage(final ImageView imageView) {
        final int color = BaseApp.getColor(this, R.attr.colorPrimary, R.color.colorPrimaryDefault);
        new MaterialDialog.Builder(this)
                .backgroundColorRes(R.color.white)
                .titleColor(color)
                .contentColorRes(R.color.grey)
                .widgetColor(color)
                .cancelable(true)
                .content(R.string.attach_image_from)
                .buttonsGravity(GravityEnum.END)
                .neutralText(android.R.string.cancel)
                .positiveText(R.string.camera)
                .onPositive((dialog, action) -> launchCamera(imageView))
                .negativeText(R.string.gallery)
                .onNegative((dialog, action) -> selectFileType(imageView))
                .show();
    }

    /**
     * Only a RESULT_OK response updates the preview; a cancelled capture leaves the previous
     * selection in place.
     */
    private void launchCamera(final ImageView imageView) {
        RxPaparazzo.takeImage(this)
                .usingCamera()
                .subscribe(response -> {
                    if (response.resultCode() == RESULT_OK) {
                        loadImage(imageView, response.data());
                    }
                });
    }

    /**
     * Second step of the gallery path, reusing the same content text with Video and Photo buttons.
     */
    private void selectFileType(final ImageView imageView) {
        final int color = BaseApp.getColor(this, R.attr.colorPrimary, R.color.colorPrimaryDefault);
        new MaterialDialog.Builder(this)
                .backgroundColorRes(R.color.white)
                .titleColor(color)
                .contentColorRes(R.color.grey)
                .widgetColor(color)
                .cancelable(true)
                .content(R.string.attach_image_from)
                .buttonsGravity(GravityEnum.END)
                .neutralText(android.R.string.cancel)
                .positiveText("Video")
                .onPositive((dialog, action) -> pickVideo(imageView))
                .negativeText("Photo")
                .onNegative((dialog, action) -> pickImage(imageView))
                .show();
    }


    /**
     * The result does not come back here; it arrives in onActivityResult under SELECT_VIDEO.
     */
    private void pickVideo(final ImageView imageView) {

        Intent intent = new Intent();
        intent.setType("video/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent,"Select a Video "), SELECT_VIDEO);

    }

    /**
     * Gallery pick through RxPaparazzo; like the camera path, only RESULT_OK loads the image.
     */
    private void pickImage(final ImageView imageView) {
        RxPaparazzo.takeImage(this)
                .usingGallery()
                .subscribe(response -> {
                    if (response.resultCode() == RESULT_OK) {
                        try {

                                loadImage(imageView, response.data());

                        } catch (Exception e) {

                        }
                    }
                });
    }

    private void loadImage(final ImageView imageView, String image) {
        filePathImage=image;
        imageView.setTag(image);
        Picasso.with(this).load("file://" + image).into(imageView);

    }

    /**
     * Handles two flows: the video chooser, which needs RESULT_OK, and the trimmer, recognised by
     * its result code 4646 rather than by the request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)  {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {

            if (requestCode == SELECT_VIDEO) {

                // Only a non-null resolved path starts the trimmer; otherwise filePathVideo stays
                // null and publish falls back to shareImage.
                selectedVideoUri = data.getData();
                filePathVideo = FilePath.getPath(this, selectedVideoUri);

                try {
                    if(filePathVideo!=null){

                        showVideoTrimmer();

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
        // Result code set by the trimmer once the trimmed video is ready
        if(resultCode==4646){
            if(selectedVideoUri!=null){
                // Glide draws a frame of the picked video as the preview, since the image view
                // cannot play it.
                Glide.with(this).load(selectedVideoUri).into(image_iv);
            }
            // From here filePathVideo holds a URI string, which shareVideo turns into a File.
            filePathVideo = data.getData().toString();
        }

    }

    /**
     * Passes the resolved path under "uri" and waits for result code 4646 in onActivityResult.
     */
    public void showVideoTrimmer(){
        Intent intent = new Intent(this, VideoTrimActivity.class);
        intent.putExtra("uri", filePathVideo);
        this.startActivityForResult(intent, 4646);

    }

    /**
     * Sends a new image post, or the edit of mNew when edit is set, as multipart text parts plus
     * an optional file.
     */
    public void shareImage(){
        String idPunto="";
        String idRuta="";
        // Clone id defaults to "1"; a route's clon overrides it, and mNew's idclon overrides both.
        String idClon="1";
        if(poi!=null) idPunto = poi.getId();
        if(route!=null){ idRuta = route.getId(); if(route.getClon()!=null) idClon = route.getClon();}
        String idEvento="";
        if(event!=null) idEvento = event.getId();
        String idViaje="";
        if(travel!=null) idViaje = travel.getId();

        // mNew redirects one target id by its type, e.g. type "evento" with idItem "42" sends
        // idEvento "42". The "comentario" branch sets only a local, so nothing sent changes.
        if(mNew!=null){
            idClon=mNew.getIdclon();
            if(mNew.getType().equals("ruta")){
                idRuta = mNew.getIdItem();
            } else if(mNew.getType().equals("punto")){
                idPunto = mNew.getIdItem();
            } else if(mNew.getType().equals("evento")){
                idEvento = mNew.getIdItem();
            } else if(mNew.getType().equals("comentario")){
                String idComentario = mNew.getId();
            } else if(mNew.getType().equals("viaje")){
                idViaje = mNew.getIdItem();
            }
        }

        // Each field is a text/plain part; muro, interes and amigo are always sent as empty
        // strings.
        RequestBody body_user = RequestBody.create(MediaType.parse("text/plain"),u.getId());
        RequestBody body_idRuta = RequestBody.create(MediaType.parse("text/plain"),idRuta);
        RequestBody body_idPunto = RequestBody.create(MediaType.parse("text/plain"),idPunto);
        RequestBody body_idEvento = RequestBody.create(MediaType.parse("text/plain"),idEvento);
        RequestBody body_idViaje = RequestBody.create(MediaType.parse("text/plain"),idViaje);
        RequestBody body_idMuro = RequestBody.create(MediaType.parse("text/plain"),"");

        RequestBody body_idInteres = RequestBody.create(MediaType.parse("text/plain"),"");
        RequestBody body_idAmigo = RequestBody.create(MediaType.parse("text/plain"),"");
        RequestBody body_comentario = RequestBody.create(MediaType.parse("text/plain"),et_comment.getText().toString());
        RequestBody body_idclon = RequestBody.create(MediaType.parse("text/plain"),idClon);

        // Retrofit uses a PartMap key as the part name inside name="...", so this key yields
        // name="file"; filename="image" and the server sees an uploaded file.
        HashMap<String, RequestBody> files= new HashMap<>();
        if(!TextUtils.isEmpty(filePathImage)){
            File file = new File(filePathImage);
            RequestBody requestFile =
                    RequestBody.create(MediaType.parse(URLConnection.guessContentTypeFromName(filePathImage)), file);
            files.put("file\"; filename=\"image", requestFile);
        }


        // Each callback below dismisses this progress indicator.
        showProgress();

        Call<JsonObject> call = new RestClient().getApiService().shareImage(body_user, body_idRuta, body_idPunto, body_idEvento,  body_idMuro, body_idInteres, body_idViaje,body_comentario, body_idAmigo, body_idclon, files);

        // In edit mode the share call is replaced before enqueueing, so only editNew runs. It
        // sends no target ids and needs mNew to be non-null.
        if(edit){
            RequestBody body_id = RequestBody.create(MediaType.parse("text/plain"),mNew.getId());
            call = new RestClient().getApiService().editNew(body_user, body_id, body_comentario, body_idAmigo, body_idclon, files);
        }

        // Retrofit on Android delivers these callbacks on the main thread, so the UI can be
        // updated directly.
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, retrofit2.Response<JsonObject> response) {
                dismissProgress();

                // A null body means an error response; its error body is handed to
                // parseErrorMessage and the screen stays open.
                if(response.body()==null) {
                    parseErrorMessage(response.errorBody());
                    return;
                }
                if (null != response.body()) {

                    // Tells receivers in the app to reload their news lists before this screen
                    // closes.
                    LocalBroadcastManager.getInstance(getBaseContext())
                            .sendBroadcast(new Intent("refreshNews"));
                    //finalizar activity
                    finish();

                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Transport failure such as no network; the user sees the throwable text.
                dismissProgress();
                showAlertDialog(t.toString());
                Log.e("onFailure", t.toString());
            }
        });
    }

    /**
     * Same target resolution and edit handling as shareImage, but it calls the shareVideo endpoint
     * with the trimmed video.
     */
    public void shareVideo(){
        String idPunto="";
        String idRuta="";
        String idClon="1";
        if(poi!=null) idPunto = poi.getId();
        if(route!=null){ idRuta = route.getId(); if(route.getClon()!=null) idClon = route.getClon();}
        String idEvento="";
        if(event!=null) idEvento = event.getId();
        String idViaje="";
        if(travel!=null) idViaje = travel.getId();

        if(mNew!=null){
            idClon=mNew.getIdclon();
            if(mNew.getType().equals("ruta")){
                idRuta = mNew.getIdItem();
            } else if(mNew.getType().equals("punto")){
                idPunto = mNew.getIdItem();
            } else if(mNew.getType().equals("evento")){
                idEvento = mNew.getIdItem();
            } else if(mNew.getType().equals("comentario")){
                String idComentario = mNew.getId();
            } else if(mNew.getType().equals("viaje")){
                idViaje = mNew.getIdItem();
            }
        }

        RequestBody body_user = RequestBody.create(MediaType.parse("text/plain"),u.getId());
        RequestBody body_idRuta = RequestBody.create(MediaType.parse("text/plain"),idRuta);
        RequestBody body_idPunto = RequestBody.create(MediaType.parse("text/plain"),idPunto);
        RequestBody body_idEvento = RequestBody.create(MediaType.parse("text/plain"),idEvento);
        RequestBody body_idViaje = RequestBody.create(MediaType.parse("text/plain"),idViaje);
        RequestBody body_idMuro = RequestBody.create(MediaType.parse("text/plain"),"");

        RequestBody body_idInteres = RequestBody.create(MediaType.parse("text/plain"),"");
        RequestBody body_idAmigo = RequestBody.create(MediaType.parse("text/plain"),"");
        RequestBody body_comentario = RequestBody.create(MediaType.parse("text/plain"),et_comment.getText().toString());
        RequestBody body_idclon = RequestBody.create(MediaType.parse("text/plain"),idClon);

        HashMap<String, RequestBody> files= new HashMap<>();
        // After trimming, this value is the URI string from the trimmer, used as a file path.
        if(!TextUtils.isEmpty(filePathVideo)){
            File file = new File(filePathVideo);
            RequestBody requestFile =
                    RequestBody.create(MediaType.parse(URLConnection.guessContentTypeFromName(filePathVideo)), file);
            // Same header trick as the image part, giving name="video"; filename="video".
            files.put("video\"; filename=\"video", requestFile);
        }

        showProgress();
        // Created even in edit mode, then replaced below by editNew.
        Call<JsonObject> call = new RestClient().getApiService().shareVideo(body_user, body_idRuta, body_idPunto, body_idEvento,  body_idMuro, body_idInteres, body_idViaje,body_comentario, body_idAmigo, body_idclon, files);

        if(edit){
            RequestBody body_id = RequestBody.create(MediaType.parse("text/plain"),mNew.getId());
            call = new RestClient().getApiService().editNew(body_user, body_id, body_comentario, body_idAmigo, body_idclon, files);
        }

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, retrofit2.Response<JsonObject> response) {
                dismissProgress();

                // As for images, an error body keeps the screen open for a retry.
                if(response.body()==null) {
                    parseErrorMessage(response.errorBody());
                    return;
                }
                if (null != response.body()) {

                    LocalBroadcastManager.getInstance(getBaseContext())
                            .sendBroadcast(new Intent("refreshNews"));
                    //finalizar activity
                    finish();

                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Failures leave filePathVideo set, so tapping publish again resends the same
                // video.
                dismissProgress();
                showAlertDialog(t.toString());
                Log.e("onFailure", t.toString());
            }
        });
    }

}
