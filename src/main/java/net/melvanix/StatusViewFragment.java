/*
 * Shows one game's service statuses: the gameID argument and the device's display language name
 * select a stored JSON file, whose first element's "services" array feeds ServiceAdapter one row
 * per service. Each row shows date, name and a status coloured by its "color" field, and the
 * description block only when a description is present. Creating the view also gives the activity
 * toolbar an up arrow and hides its home icon, which ActivityMain undoes on back or home.
 */
package net.melvanix;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatusViewFragment extends Fragment {

    /**
     * Set in onCreateView to the loaded array, or to an empty array after a JSONException, which
     * gives a list with no rows.
     */
    private JSONArray services;
    private String filePrefix = "status_view";
    private String language = Locale.getDefault().getDisplayLanguage();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstance) {

        // requireNonNull throws if the fragment was created without arguments. The bundle from
        // StatusFragment is present even when no gameID was put in it, in which case gameID is
        // null.
        String gameID = Objects.requireNonNull(getArguments()).getString("gameID");
        // With gameID "10" and language "English" this gives "status_view_10_English.fdb", the
        // name StatusFragment's bind step uses for the same game.
        String fileName = String.format("%s_%s_%s.fdb", filePrefix, gameID, language);

        try {
            JSONArray list = StorageActivity.loadJsonFile(getActivity(), fileName);
            // An empty array makes getJSONObject(0) throw a JSONException, as does a first element
            // without a "services" array; both end in the empty list.
            JSONObject game = list.getJSONObject(0);
            services = game.getJSONArray("services");
        } catch (JSONException e) {
            services = new JSONArray();
            Log.e("Error", String.valueOf(e));
        }

        View rootView = inflater.inflate(R.layout.fragment_recycle_view, parent, false);
        RecyclerView recyclerView = rootView.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        ServiceAdapter adapter = new ServiceAdapter(services);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Registers the activity toolbar again. ActivityMain calls setDisplayHomeAsUpEnabled(false) on back and
        // on home, reversing the true here.
        Toolbar toolbar = Objects.requireNonNull(getActivity()).findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        Objects.requireNonNull(((AppCompatActivity) getActivity()).getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        Objects.requireNonNull(((AppCompatActivity) getActivity()).getSupportActionBar()).setDisplayShowHomeEnabled(false);

        return rootView;
    }

    public class ServiceAdapter extends RecyclerView.Adapter<ServiceAdapter.ServiceViewHolder> {

        private JSONArray items;

        private ServiceAdapter(JSONArray data) {
            this.items = data;
        }

        @Override
        public int getItemCount() {
            return items.length();
        }

        @NonNull
        @Override
        public ServiceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {

            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View itemView = layoutInflater.inflate(R.layout.fragment_status_view_item, parent, false);

            return new ServiceViewHolder(itemView);
        }

        /**
         * Holders are recycled, so each bind sets every view it uses, including visibility in both
         * branches of the description check.
         */
        @Override
        public void onBindViewHolder(@NonNull ServiceViewHolder viewHolder, int i) {

            try {
                JSONObject service = items.getJSONObject(i);
                viewHolder.dateView.setText(service.getString("date"));
                viewHolder.nameView.setText(service.getString("name"));
                viewHolder.statusView.setText(service.getString("status"));
                // Color.parseColor needs a form such as "#RRGGBB"; the colour is applied to the
                // status text only.
                viewHolder.statusView.setTextColor(Color.parseColor(service.getString("color")));

                // An empty description hides the description and both time views. Otherwise they
                // show again, and start and finish fill R.string.start_at and R.string.end_at,
                // which each need a %s placeholder to show the value.
                if(service.getString("description").equals("")) {
                    viewHolder.descriptionView.setVisibility(View.GONE);
                    viewHolder.startView.setVisibility(View.GONE);
                    viewHolder.endView.setVisibility(View.GONE);
                } else {
                    viewHolder.descriptionView.setVisibility(View.VISIBLE);
                    viewHolder.startView.setVisibility(View.VISIBLE);
                    viewHolder.endView.setVisibility(View.VISIBLE);
                    viewHolder.descriptionView.setText(service.getString("description"));
                    viewHolder.startView.setText(String.format(StatusViewFragment.this.getString(R.string.start_at), service.getString("start")));
                    viewHolder.endView.setText(String.format(StatusViewFragment.this.getString(R.string.end_at), service.getString("finish")));
                }

            } catch (JSONException e) {
                // Logs and stops at the failing key, so later views keep what a recycled holder
                // last set.
                Log.e("Error", String.valueOf(e));
            }
        }

        /**
         * Looks up the six text views once per holder; startView and endView hold the formatted
         * start and finish times.
         */
        private class ServiceViewHolder extends RecyclerView.ViewHolder {

            private final TextView dateView, nameView, statusView, descriptionView, startView, endView;

            private ServiceViewHolder(@NonNull View itemView) {
                super(itemView);
                dateView = itemView.findViewById(R.id.dateView);
                nameView = itemView.findViewById(R.id.serviceView);
                statusView = itemView.findViewById(R.id.statusView);
                descriptionView = itemView.findViewById(R.id.descriptionView);
                startView = itemView.findViewById(R.id.startAtView);
                endView = itemView.findViewById(R.id.endAtView);
            }
        }
    }
}
