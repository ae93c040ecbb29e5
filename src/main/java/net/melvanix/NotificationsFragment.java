/*
 * Shows the stored notification history as a list: onCreateView loads the JSON array from
 * "notify_history_list.fdb" and hands it to NotificationAdapter, which binds one array element per
 * row. Each element supplies game, title, body, sent, read, category and color; read picks the
 * text weight, the first letter of category fills the badge text, and color tints the badge image.
 * The array is read once per view creation, so rows change only when the fragment's view is
 * rebuilt.
 */
package net.melvanix;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsFragment extends Fragment {

    public NotificationsFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstance) {

        JSONArray array = StorageActivity.loadJsonFile(getActivity(), "notify_history_list.fdb");

        View rootView = inflater.inflate(R.layout.fragment_recycle_view, parent, false);
        RecyclerView recyclerView = rootView.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        NotificationAdapter adapter = new NotificationAdapter(array);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        return rootView;
    }

    public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder> {

        /**
         * Row count is the array length; the adapter keeps the array as given and never changes
         * it.
         */
        private JSONArray items;

        NotificationAdapter(JSONArray data) {
            this.items = data;
        }

        @Override
        public int getItemCount() {
            return items.length();
        }

        @NonNull
        @Override
        public NotificationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View itemView = layoutInflater.inflate(R.layout.fragment_notifications_item, parent, false);
            return new NotificationViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull NotificationViewHolder viewHolder, int i) {

            // A JSONException from a missing or mistyped key stops binding at that key and is only
            // logged, so the views after it keep what a recycled holder showed before.
            try {
                JSONObject object = items.getJSONObject(i);
                // For example, game "G" and title "T" give the title "G - T".
                @SuppressLint("DefaultLocale") String title = String.format("%s - %s", object.getString("game"), object.getString("title"));
                viewHolder.titleView.setText(title);
                viewHolder.bodyView.setText(object.getString("body"));
                viewHolder.dateView.setText(object.getString("sent"));
                // Unread rows are bold, read rows normal.
                if (!object.getBoolean("read")) {
                    viewHolder.titleView.setTypeface(null, Typeface.BOLD);
                    viewHolder.bodyView.setTypeface(null, Typeface.BOLD);
                } else {
                    viewHolder.titleView.setTypeface(null, Typeface.NORMAL);
                    viewHolder.bodyView.setTypeface(null, Typeface.NORMAL);
                }
                // A category "News" shows "N".
                String firstLetter = object.getString("category").substring(0, 1);
                viewHolder.categoryView.setText(firstLetter);

                // The tint goes on the image view's current drawable, so each bind overwrites the
                // colour a recycled holder had. Color.parseColor expects a form such as "#RRGGBB".
                Drawable unwrappedDrawable = viewHolder.iconView.getDrawable();
                DrawableCompat.setTint(unwrappedDrawable, Color.parseColor(object.getString("color")));

            } catch (JSONException | IllegalStateException e) {
                Log.w("Error", String.valueOf(e));
            }
        }

        /**
         * Looks up the row's views once when the holder is created, so binds do not search the
         * layout again.
         */
        class NotificationViewHolder extends RecyclerView.ViewHolder {

            private final TextView titleView, bodyView, dateView, categoryView;
            private final ImageView iconView;

            private NotificationViewHolder(@NonNull View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.textViewTitle);
                bodyView = itemView.findViewById(R.id.textViewBody);
                dateView = itemView.findViewById(R.id.textViewDate);
                categoryView = itemView.findViewById(R.id.imageTextView);
                iconView = itemView.findViewById(R.id.imageView);
            }
        }
    }
}
