/*
 * Shows a five-day weather forecast for the host activity's last known location. onCreateView
 * looks up the views and then calls getWeather. getWeather asks the REST service for a JSON report
 * and converts it with Gson into a ReportWeather. populateWeatherReport then fills a day label, a
 * temperature and an icon for each of the five slots. The root layout is made visible only once a
 * report has been parsed, so a failed or empty call leaves it as the layout set it. The host must
 * be a BaseActivity, because getWeather casts to it to read the location.
 */
package com.quamefen.quamefen.Presentation.ui.weather;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Domain.LatLong;
import com.quamefen.quamefen.Domain.ReportWeather;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseActivity;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseFragment;
import com.quamefen.quamefen.R;

import java.lang.reflect.Type;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WeatherFragment extends BaseFragment {

    /**
     * The container that is made visible only when a report is shown.
     */
    protected View rl_root;

    protected TextView tv_address;
    protected TextView tv_day_1;
    protected TextView tv_day_2;
    protected TextView tv_day_3;
    protected TextView tv_day_4;
    protected TextView tv_day_5;
    protected TextView tv_temperature_1;
    protected TextView tv_temperature_2;
    protected TextView tv_temperature_3;
    protected TextView tv_temperature_4;
    protected TextView tv_temperature_5;

    protected ImageView iv_ic_temperature_1;
    protected ImageView iv_ic_temperature_2;
    protected ImageView iv_ic_temperature_3;
    protected ImageView iv_ic_temperature_4;
    protected ImageView iv_ic_temperature_5;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_weather, container, false);

        rl_root = view.findViewById(R.id.rl_root);

        tv_address = view.findViewById(R.id.tv_address);

        tv_day_1 = view.findViewById(R.id.tv_day_1);
        tv_day_2 = view.findViewById(R.id.tv_day_2);
        tv_day_3 = view.findViewById(R.id.tv_day_3);
        tv_day_4 = view.findViewById(R.id.tv_day_4);
        tv_day_5 = view.findViewById(R.id.tv_day_5);

        tv_temperature_1 = view.findViewById(R.id.tv_temperature_1);
        tv_temperature_2 = view.findViewById(R.id.tv_temperature_2);
        tv_temperature_3 = view.findViewById(R.id.tv_temperature_3);
        tv_temperature_4 = view.findViewById(R.id.tv_temperature_4);
        tv_temperature_5 = view.findViewById(R.id.tv_temperature_5);

        iv_ic_temperature_1 = view.findViewById(R.id.iv_ic_temperature_1);
        iv_ic_temperature_2 = view.findViewById(R.id.iv_ic_temperature_2);
        iv_ic_temperature_3 = view.findViewById(R.id.iv_ic_temperature_3);
        iv_ic_temperature_4 = view.findViewById(R.id.iv_ic_temperature_4);
        iv_ic_temperature_5 = view.findViewById(R.id.iv_ic_temperature_5);

        // The request starts only after every view lookup, because the response handler writes
        // into these fields.
        this.getWeather();

        return view;
    }

    public void getWeather() {

        BaseActivity activity = (BaseActivity) getActivity();
        // The activity's last stored coordinates are sent as they are, with no fallback location.
        LatLong latLong = activity.getLastLatLong();

        Call<JsonObject> call = new RestClient().getApiService().getWeather(latLong.getLatitude(), latLong.getLongitude(), "es");
        // Both callbacks dismiss the indicator before any other check, so it is taken down
        // whatever the outcome.
        this.showProgress();
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                dismissProgress();
                // An answer that arrives after the screen was left is dropped.
                if (!isAdded()) return;

                // A response without a body, such as one with an HTTP error status, is dropped
                // silently and the root stays as it was.
                if (response.body() == null) return;
                // The JsonObject is turned back into text so Gson can map it onto ReportWeather.
                // The TypeToken supplies that target type.
                String json = response.body().toString();

                Type type = new TypeToken<ReportWeather>() {
                }.getType();

                Gson gson = new Gson();
                ReportWeather reportWeather = gson.fromJson(json, type);

                // A null parse result leaves the screen unchanged.
                if (reportWeather != null) {
                    populateWeatherReport(reportWeather);
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgress();
                Log.e("onFailure", t.toString());
            }
        });

    }

    /**
     * Fills slots 1 to 5 from getWeatherDay1 through getWeatherDay5. Slot 1 is labelled with the
     * report's date, while slots 2 to 5 show each day's own day value.
     */
    private void populateWeatherReport(ReportWeather reportWeather) {

        // The root is made visible first, so the fields below are filled while the container is
        // already shown.
        rl_root.setVisibility(View.VISIBLE);
        tv_address.setText(reportWeather.getPlace());

        tv_temperature_1.setText(reportWeather.getWeatherDay1().getTemperature());
        tv_day_1.setText(reportWeather.getDate());
        this.setIconDependsOnCodeWeather(reportWeather.getWeatherDay1().getImage(), iv_ic_temperature_1);

        tv_temperature_2.setText(reportWeather.getWeatherDay2().getTemperature());
        tv_day_2.setText(reportWeather.getWeatherDay2().getDay());
        this.setIconDependsOnCodeWeather(reportWeather.getWeatherDay2().getImage(), iv_ic_temperature_2);

        tv_temperature_3.setText(reportWeather.getWeatherDay3().getTemperature());
        tv_day_3.setText(reportWeather.getWeatherDay3().getDay());
        this.setIconDependsOnCodeWeather(reportWeather.getWeatherDay3().getImage(), iv_ic_temperature_3);

        tv_temperature_4.setText(reportWeather.getWeatherDay4().getTemperature());
        tv_day_4.setText(reportWeather.getWeatherDay4().getDay());
        this.setIconDependsOnCodeWeather(reportWeather.getWeatherDay4().getImage(), iv_ic_temperature_4);

        tv_temperature_5.setText(reportWeather.getWeatherDay5().getTemperature());
        tv_day_5.setText(reportWeather.getWeatherDay5().getDay());
        this.setIconDependsOnCodeWeather(reportWeather.getWeatherDay5().getImage(), iv_ic_temperature_5);

    }

    // The weather code names a drawable resource; unknown codes leave the icon unchanged
    private void setIconDependsOnCodeWeather(String code, ImageView imageView) {

        // Lowercasing matches Android's lowercase resource names. For example, the code "Cloudy"
        // becomes "cloudy" and is looked up as the drawable of that name.
        String resource = code.toLowerCase();
        // The lookup by name happens at runtime in the app's own package. Renaming or removing a
        // drawable therefore hides that icon instead of failing the build.
        int id = getResources().getIdentifier(resource, "drawable", getActivity().getApplicationContext().getPackageName());
        if (id == 0) return;

        imageView.setImageResource(id);
    }

}
