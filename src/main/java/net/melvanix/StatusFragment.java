/*
 * Lists the games from the stored "status_list.fdb" array, one row per element, and opens a
 * StatusViewFragment for a tapped row. Binding a row starts a StorageActivity.StatusViewTask for
 * that game's per-language detail file, then fills the description, a background shape found by
 * the row's slug, and up to eight service icons coloured from the row's services object. A tap
 * maps the row's position, not its id, to a game ID and title, pushes the detail fragment onto the
 * back stack, retitles the shared toolbar and clears ActivityMain's tab tag. The language field
 * ties both parts together, since it names the detail files the task is given and
 * StatusViewFragment loads.
 */
package net.melvanix;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatusFragment extends Fragment {

    /**
     * Kept after onCreateView so each bind can hand the fragment's root view to a StatusViewTask.
     */
    private View rootView;
    /**
     * Language name of the default locale in that locale's own language, fixed when the fragment
     * is constructed; for a Portuguese default it is "português". It forms the last part of every
     * detail file name, e.g. "status_view_9_português.fdb", and picks the first row's game on
     * click.
     */
    private String language = Locale.getDefault().getDisplayLanguage();

    public StatusFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstance) {

        // loadJsonFile returns the array directly, so the file is read while the view is being
        // created and the list shows what the file held at that moment.
        JSONArray list = StorageActivity.loadJsonFile(getActivity(), "status_list.fdb");

        rootView = inflater.inflate(R.layout.fragment_recycle_view, parent, false);
        RecyclerView recyclerView = rootView.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        StatusAdapter adapter = new StatusAdapter(list);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        return rootView;
    }

    public class StatusAdapter extends RecyclerView.Adapter<StatusAdapter.StatusViewHolder> {

        /**
         * Holds the list as given; getItemCount is its length and each position binds the element
         * at the same index.
         */
        private JSONArray items;

        StatusAdapter(JSONArray data) {
            this.items = data;
        }

        @Override
        public int getItemCount() {
            return items.length();
        }

        @NonNull
        @Override
        public StatusViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {

            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View itemView = layoutInflater.inflate(R.layout.fragment_status_list_item, parent, false);

            return new StatusViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull StatusViewHolder viewHolder, int i) {

            // Every bind, including a rebind of a recycled holder while scrolling, creates and
            // executes a new task for that row's game.
            StorageActivity.StatusViewTask statusViewTask;
            int identifier;

            try {
                JSONObject object = items.getJSONObject(i);

                // For id "9" with language "English" the file name is "status_view_9_English.fdb",
                // the same name StatusViewFragment builds from gameID "9".
                String gameID = object.getString("id");
                String fileName = String.format("status_view_%s_%s.fdb", gameID, language);
                // requireNonNull throws a NullPointerException if the fragment is no longer
                // attached to an activity when a row is bound.
                statusViewTask = new StorageActivity.StatusViewTask(Objects.requireNonNull(StatusFragment.this.getActivity()), rootView, fileName, gameID);
                statusViewTask.execute((Void) null);

                viewHolder.descriptionView.setText(object.getString("description"));
                // A slug "foo-bar" gives the drawable name "shape_foo_bar". getIdentifier returns
                // 0 when no such drawable exists, and setBackgroundResource(0) removes the
                // background instead of throwing.
                String shapeName = String.format("shape_%s", object.getString("slug").replace("-", "_"));
                identifier = viewHolder.resources.getIdentifier(shapeName, "drawable", viewHolder.packageName);
                viewHolder.shapeView.setBackgroundResource(identifier);

                // Each icon starts hidden. isNull is true both for an absent key and for a JSON
                // null, and either one leaves that icon hidden. Portuguese and Spanish keys drive
                // the same icons, and when both are present the later Spanish block wins.
                JSONObject services = object.getJSONObject("services");
                // Hiding all eight on every bind is needed because holders are recycled: without
                // it, a row would keep icons from whichever game its holder showed before. The
                // services lookup just above throws when "services" is missing, so that case skips
                // this reset.
                for (ImageView icon : new ImageView[]{viewHolder.websiteIcon, viewHolder.supportIcon, viewHolder.storeIcon, viewHolder.gameIcon, viewHolder.forumIcon, viewHolder.cashIcon, viewHolder.eliteMallIcon, viewHolder.itemMallIcon}) {
                    icon.setVisibility(View.GONE);
                }
                // Each present key shows its icon tinted in the key's colour: setImageResource
                // sets the glyph and the SRC_IN filter paints every opaque pixel that colour, so
                // the value must be a string Color.parseColor accepts, such as "#RRGGBB".
                if(!services.isNull("website")) {
                    viewHolder.websiteIcon.setImageResource(R.drawable.ic_website);
                    viewHolder.websiteIcon.setColorFilter(Color.parseColor(services.getString("website")), PorterDuff.Mode.SRC_IN);
                    viewHolder.websiteIcon.setVisibility(View.VISIBLE);
                }
                if(!services.isNull("suporte")) {
                    viewHolder.supportIcon.setImageResource(R.drawable.ic_support);
                    viewHolder.supportIcon.setColorFilter(Color.parseColor(services.getString("suporte")), PorterDuff.Mode.SRC_IN);
                    viewHolder.supportIcon.setVisibility(View.VISIBLE);
                }
                if(!services.isNull("loja")) {
                    viewHolder.storeIcon.setImageResource(R.drawable.ic_store);
                    viewHolder.storeIcon.setColorFilter(Color.parseColor(services.getString("loja")), PorterDuff.Mode.SRC_IN);
                    viewHolder.storeIcon.setVisibility(View.VISIBLE);
                }
                if(!services.isNull("jogo")) {
                    viewHolder.gameIcon.setImageResource(R.drawable.ic_game);
                    viewHolder.gameIcon.setColorFilter(Color.parseColor(services.getString("jogo")), PorterDuff.Mode.SRC_IN);
                    viewHolder.gameIcon.setVisibility(View.VISIBLE);
                }
                if(!services.isNull("forum")) {
                    viewHolder.forumIcon.setImageResource(R.drawable.ic_forum);
                    viewHolder.forumIcon.setColorFilter(Color.parseColor(services.getString("forum")), PorterDuff.Mode.SRC_IN);
                    viewHolder.forumIcon.setVisibility(View.VISIBLE);
                }
                if(!services.isNull("ativacao-de-cash")) {
                    viewHolder.cashIcon.setImageResource(R.drawable.ic_cash);
                    viewHolder.cashIcon.setColorFilter(Color.parseColor(services.getString("ativacao-de-cash")), PorterDuff.Mode.SRC_IN);
                    viewHolder.cashIcon.setVisibility(View.VISIBLE);
                }
                // The elite mall and item mall icons use the same drawable and differ only by
                // colour and slot; neither has a Spanish key below.
                if(!services.isNull("mercado-elite")) {
                    viewHolder.eliteMallIcon.setImageResource(R.drawable.ic_item_mall);
                    viewHolder.eliteMallIcon.setColorFilter(Color.parseColor(services.getString("mercado-elite")), PorterDuff.Mode.SRC_IN);
                    viewHolder.eliteMallIcon.setVisibility(View.VISIBLE);
                }
                if(!services.isNull("item-mall")) {
                    viewHolder.itemMallIcon.setImageResource(R.drawable.ic_item_mall);
                    viewHolder.itemMallIcon.setColorFilter(Color.parseColor(services.getString("item-mall")), PorterDuff.Mode.SRC_IN);
                    viewHolder.itemMallIcon.setVisibility(View.VISIBLE);
                }
                // The pairs are sitio with website, soporte with suporte, tienda with loja, juego
                // with jogo, foro with forum, and activacion-de-cash with ativacao-de-cash.
                if(!services.isNull("sitio")) {
                    viewHolder.websiteIcon.setImageResource(R.drawable.ic_website);
                    viewHolder.websiteIcon.setColorFilter(Color.parseColor(services.getString("sitio")), PorterDuff.Mode.SRC_IN);
                    viewHolder.websiteIcon.setVisibility(View.VISIBLE);
                }
                if(!services.isNull("soporte")) {
                    viewHolder.supportIcon.setImageResource(R.drawable.ic_support);
                    viewHolder.supportIcon.setColorFilter(Color.parseColor(services.getString("soporte")), PorterDuff.Mode.SRC_IN);
                    viewHolder.supportIcon.setVisibility(View.VISIBLE);
                }
                if(!services.isNull("tienda")) {
                    viewHolder.storeIcon.setImageResource(R.drawable.ic_store);
                    viewHolder.storeIcon.setColorFilter(Color.parseColor(services.getString("tienda")), PorterDuff.Mode.SRC_IN);
                    viewHolder.storeIcon.setVisibility(View.VISIBLE);
                }
                if(!services.isNull("juego")) {
                    viewHolder.gameIcon.setImageResource(R.drawable.ic_game);
                    viewHolder.gameIcon.setColorFilter(Color.parseColor(services.getString("juego")), PorterDuff.Mode.SRC_IN);
                    viewHolder.gameIcon.setVisibility(View.VISIBLE);
                }
                if(!services.isNull("foro")) {
                    viewHolder.forumIcon.setImageResource(R.drawable.ic_forum);
                    viewHolder.forumIcon.setColorFilter(Color.parseColor(services.getString("foro")), PorterDuff.Mode.SRC_IN);
                    viewHolder.forumIcon.setVisibility(View.VISIBLE);
                }
                if(!services.isNull("activacion-de-cash")) {
                    viewHolder.cashIcon.setImageResource(R.drawable.ic_cash);
                    viewHolder.cashIcon.setColorFilter(Color.parseColor(services.getString("activacion-de-cash")), PorterDuff.Mode.SRC_IN);
                    viewHolder.cashIcon.setVisibility(View.VISIBLE);
                }
            } catch (JSONException e) {
                // Only JSONException is caught; it is logged and the row keeps whatever was set
                // before the failing key.
                Log.e("Error", String.valueOf(e));
            }
        }

        /**
         * Caches the row's views plus the resources and package name that getIdentifier needs, and
         * sets a click listener once per holder; the listener reads the holder's adapter position
         * at tap time, so it follows the row after recycling.
         */
        class StatusViewHolder extends RecyclerView.ViewHolder {

            private final TextView descriptionView;
            private final ImageView shapeView;
            private final Resources resources;
            private final String packageName;
            private final ImageView websiteIcon, supportIcon, storeIcon, gameIcon, forumIcon, cashIcon, eliteMallIcon, itemMallIcon;

            private StatusViewHolder(@NonNull View itemView) {
                super(itemView);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.d("tag", "Element " + getAdapterPosition() + " clicked.");
                        Bundle bundle = new Bundle();

                        String title = "Status";
                        // Maps positions 0 to 3 to a game ID and title. Any other value leaves
                        // gameID unset, so StatusViewFragment reads null and opens
                        // "status_view_null_<language>.fdb" under the title "Status". This ID, not
                        // the row's "id", picks the file, so the mapping must follow the row
                        // order.
                        switch (getAdapterPosition()) {
                            // With language "português", the first row opens gameID "4" and the
                            // file "status_view_4_português.fdb"; in any other language it opens
                            // gameID "15", the same as the fourth row.
                            case 0:
                                if(language.equals("português")) {
                                    bundle.putString("gameID", "4");
                                    title = "Status - Metin 2";
                                } else {
                                    bundle.putString("gameID", "15");
                                    title = "Status - CDZ";
                                }
                                break;
                            case 1:
                                bundle.putString("gameID", "9");
                                title = "Status - Aika";
                                break;
                            case 2:
                                bundle.putString("gameID", "10");
                                title = "Status - PB";
                                break;
                            case 3:
                                bundle.putString("gameID", "15");
                                title = "Status - CDZ";
                                break;
                        }

                        StatusViewFragment statusViewFragment = new StatusViewFragment();
                        statusViewFragment.setArguments(bundle);

                        FragmentTransaction transaction = Objects.requireNonNull(StatusFragment.this.getActivity()).getSupportFragmentManager().beginTransaction();
                        // Four animations: enter and exit for this replace, then pop enter and pop
                        // exit used when back pops the entry.
                        transaction.setCustomAnimations(R.anim.slide_left_1, R.anim.slide_left_2, R.anim.slide_right_2, R.anim.slide_right_1);
                        transaction.replace(R.id.nav_host_fragment, statusViewFragment);
                        // The back stack entry is what makes ActivityMain.onBackPressed see a
                        // positive count and reset the toolbar when back returns to this list.
                        transaction.addToBackStack(null);
                        // Title and tag change before commit, which runs later; clearing the tag
                        // means the next Status tab tap builds a new StatusFragment in place of
                        // the detail screen.
                        ActivityMain.setToolbarTitle(title);
                        ActivityMain.clearFragmentTag();
                        transaction.commit();
                    }
                });
                descriptionView = itemView.findViewById(R.id.descriptionView);
                shapeView = itemView.findViewById(R.id.logoView);
                resources = itemView.getResources();
                packageName = itemView.getContext().getPackageName();

                websiteIcon = itemView.findViewById(R.id.imageView1);
                supportIcon = itemView.findViewById(R.id.imageView2);
                storeIcon = itemView.findViewById(R.id.imageView3);
                gameIcon = itemView.findViewById(R.id.imageView4);
                forumIcon = itemView.findViewById(R.id.imageView5);
                cashIcon = itemView.findViewById(R.id.imageView6);
                eliteMallIcon = itemView.findViewById(R.id.imageView7);
                itemMallIcon = itemView.findViewById(R.id.imageView8);
            }
        }
    }
}
