/*
 * Binds playlist rows for a list or grid, showing each playlist's title, favourite star, download
 * or delete button, cover art and a now-playing marker, and filters rows by title. getView fills a
 * recycled row through a ViewHolder and wires its buttons. The buttons do not change data
 * themselves: they post EventBus events (download, delete, favourite, description, start player)
 * for subscribers to act on. The filter rebuilds filteredData from the full data list, and
 * getCount and getItem read only filteredData. The cover tap closes the app-wide canOpenPlaylist
 * gate before posting the start event.
 */
package lt.zalvanor.cherrymusicplayer.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lt.zalvanor.cherrymusicplayer.CherryMusicApplication;
import lt.zalvanor.cherrymusicplayer.Events.CoverDownloadedEvent;
import lt.zalvanor.cherrymusicplayer.Events.DeleteOfflinePlaylistEvent;
import lt.zalvanor.cherrymusicplayer.Events.DownloadOfflinePlaylistEvent;
import lt.zalvanor.cherrymusicplayer.Events.PlaylistDescriptionEvent;
import lt.zalvanor.cherrymusicplayer.Events.StartPlayerActivityEvent;
import lt.zalvanor.cherrymusicplayer.Events.ToggleFavoritePlaylistEvent;
import lt.zalvanor.cherrymusicplayer.R;
import lt.zalvanor.cherrymusicplayer.Utils.DBHandler;
import lt.zalvanor.cherrymusicplayer.Utils.Functions;
import lt.zalvanor.cherrymusicplayer.WebService.Models.Playlists;

import org.greenrobot.eventbus.EventBus;

/**
 * Keeps two views of the playlists: data, the full list passed in, and filteredData, the rows
 * currently shown, which the filter replaces.
 */
public class PlaylistsAdapter extends ArrayAdapter<Playlists.Data> implements Filterable {
    /**
     * Full, unfiltered list; every filter pass searches this list, so a new query widens results
     * again instead of narrowing the previous ones.
     */
    private List<Playlists.Data> data;
    /**
     * Rows currently shown; starts as the same list object as data and is swapped for a new list
     * by publishResults.
     */
    private List<Playlists.Data> filteredData;
    private Context context;
    private ItemFilter mFilter = new ItemFilter();
    private Activity activity;
    private ImageLoader imageLoader;
    /**
     * When true, rows offer deletion of stored playlists and opening a playlist does not require a
     * network connection.
     */
    private boolean offline_mode;
    /**
     * Song count at or above which a playlist counts as already downloaded; compared with the
     * songs stored in the database for that playlist.
     */
    private int userOfflineDownloadLimit;
    private DBHandler database;
    /**
     * Id of the playlist in the player; values of 0 or below mean none, so no row is marked as now
     * playing.
     */
    private int playing_playlist_id;
    private boolean is_playing;

    /**
     * Caches a row's child views in the row's tag so a recycled row skips the findViewById
     * lookups.
     */
    private class ViewHolder {
        TextView textView;
        ImageButton favoriteImageButton;
        ImageButton downloadImageButton;
        RelativeLayout infoImageButton;
        ImageView coverImageView;
        ImageView animImageView;
        TextView nowPlayingTextView;
    }

    public PlaylistsAdapter(Context context, Activity activity, int textViewResourceId,
                            List<Playlists.Data> data, boolean offline_mode,
                            int playing_playlist_id, boolean is_playing,
                            int userOfflineDownloadLimit) {
        // The superclass also gets the list, but the overridden getCount and getItem read
        // filteredData instead.
        super(context, textViewResourceId, data);
        this.context = context;
        this.imageLoader = ImageLoader.getInstance();
        this.imageLoader.init(ImageLoaderConfiguration.createDefault(context));
        this.activity = activity;
        this.offline_mode = offline_mode;
        this.database = new DBHandler(context);
        this.playing_playlist_id = playing_playlist_id;
        this.is_playing = is_playing;
        this.data = data;
        this.filteredData = data;
        this.userOfflineDownloadLimit = userOfflineDownloadLimit;
    }

    /**
     * Returns the full list, not the filtered rows.
     */
    public List<Playlists.Data> getData() {
        return data;
    }

    /**
     * Only stores the flag; rows show the change the next time getView binds them.
     */
    public void setIs_playing(boolean is_playing) {
        this.is_playing = is_playing;
    }

    public void setPlaying_playlist_id(int playing_playlist_id) {
        this.playing_playlist_id = playing_playlist_id;
    }

    /**
     * Counts filtered rows, so an empty filter result shows an empty list.
     */
    @Override
    public int getCount() {
        return filteredData.size();
    }

    @Override
    public Playlists.Data getItem(int i) {
        return filteredData.get(i);
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {

        final ViewHolder holder;
        // A null convertView means a new row must be inflated; otherwise the holder is read back
        // from the tag set when that row was first created.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.album_view, null);
            holder = new ViewHolder();
            holder.textView = convertView.findViewById(R.id.playlistNameTextView);
            holder.downloadImageButton = convertView.findViewById(R.id.downloadImageButton);
            holder.favoriteImageButton = convertView.findViewById(R.id.favoriteImageButton);
            holder.coverImageView = convertView.findViewById(R.id.coverImageView);
            holder.animImageView = convertView.findViewById(R.id.animImageView);
            holder.nowPlayingTextView = convertView.findViewById(R.id.nowPlayingTextView);
            holder.infoImageButton = convertView.findViewById(R.id.infoImageButton);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Playlists.Data playlistData = getItem(position);
        if (playlistData != null) {
            holder.textView.setText(playlistData.getTitle());

            // Both branches set the star because a recycled row may still show the icon of the
            // playlist it held before.
            if (playlistData.getFavorite()) {
                holder.favoriteImageButton.setImageResource(R.drawable.ic_star_white_36dp);
            } else {
                holder.favoriteImageButton.setImageResource(R.drawable.ic_star_border_white_36dp);
            }

            if (offline_mode) {
                holder.downloadImageButton.setImageResource(R.drawable.ic_delete_forever_white_36dp);
            } else {
                // Online, the download icon appears only for playlists whose name contains
                // "offline" in any letter case, for example "My Offline Mix"; resource 0 clears a
                // stale icon left on a recycled row.
                if (playlistData.getName().toLowerCase().contains("offline")) {
                    holder.downloadImageButton.setImageResource(R.drawable.ic_file_download_white_36dp);
                } else {
                    holder.downloadImageButton.setImageResource(0);
                }
            }

            // A cover file saved earlier for this playlist id is reused; otherwise the image is
            // fetched and written to this file.
            final File cover_file = Functions.getCoverImageFile(playlistData.getId());

            if (cover_file.exists()) {
                Picasso.with(context).load(cover_file).centerCrop().resize(200, 200).into(holder.coverImageView);
                EventBus.getDefault().post(new CoverDownloadedEvent());
            } else {
                // The fetch caches on disk but not in memory, and does not reset the view first,
                // so a recycled row keeps its old image until the new one arrives.
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .resetViewBeforeLoading(false)
                        .cacheInMemory(false)
                        .cacheOnDisk(true)
                        .build();
                imageLoader.displayImage(playlistData.getCover(), holder.coverImageView, options, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        // On failure the bundled placeholder is shown at the same 200x200 centre
                        // crop as a saved cover.
                        Picasso.with(context).load(R.drawable.track_image_0).centerCrop()
                                .resize(200, 200).into(holder.coverImageView);
                        EventBus.getDefault().post(new CoverDownloadedEvent());
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // Saves the fetched bitmap as JPEG at quality 80 into the cover file, so
                        // later binds of this playlist take the saved-file branch; an IOException
                        // skips the CoverDownloadedEvent.
                        FileOutputStream out;
                        try {
                            out = new FileOutputStream(cover_file);
                            loadedImage.compress(Bitmap.CompressFormat.JPEG, 80, out);
                            out.close();
                            EventBus.getDefault().post(new CoverDownloadedEvent());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        Picasso.with(context).load(R.drawable.track_image_0).centerCrop()
                                .resize(200, 200).into(holder.coverImageView);
                        EventBus.getDefault().post(new CoverDownloadedEvent());
                    }
                });
            }

            // Every row starts with the default tint; only the playing playlist's row is switched
            // to the now-playing tint below.
            holder.coverImageView.setColorFilter(Color.parseColor("#4DFE6271"));
            // Each branch sets visibility and background explicitly so a recycled row does not
            // keep another playlist's now-playing marker.
            if (playing_playlist_id > 0) {
                if (playlistData.getId() == playing_playlist_id) {
                    holder.nowPlayingTextView.setText(context.getResources().getString(R.string.now_playing));
                    holder.nowPlayingTextView.setVisibility(View.VISIBLE);
                    holder.coverImageView.setColorFilter(Color.parseColor("#90000000"));

                    if (is_playing) {
                        holder.animImageView.setBackgroundResource(R.drawable.anim);
                        // Starting the animation is posted to the view's queue so it runs after
                        // the background has been set; the cast guard catches a background that is
                        // not an AnimationDrawable.
                        holder.animImageView.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    AnimationDrawable anim = (AnimationDrawable) holder.animImageView.getBackground();
                                    if (anim != null)
                                        anim.start();
                                } catch (ClassCastException cce) {
                                    cce.printStackTrace();
                                }
                            }
                        });
                    } else {
                        // A paused player gets a still image instead of the animation.
                        holder.animImageView.setBackgroundResource(R.drawable.equalizer_pause);
                    }
                } else {
                    holder.nowPlayingTextView.setVisibility(View.GONE);
                    holder.animImageView.setBackgroundResource(0);
                }
            } else {
                holder.nowPlayingTextView.setVisibility(View.GONE);
                holder.animImageView.setBackgroundResource(0);
            }


            // Listeners are set again on every bind so each closure captures this row's current
            // playlistData and holder.
            holder.downloadImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (offline_mode) {
                        EventBus.getDefault().post(new DeleteOfflinePlaylistEvent(playlistData));
                    } else {
                        // If the database already holds at least the limit of songs for this
                        // playlist, for example 50 with a limit of 50, a toast is shown and
                        // nothing is posted; a network check comes only after this.
                        if (database.getSongsFromPlaylist(playlistData.getId()).size() >= userOfflineDownloadLimit) {
                            Toast.makeText(context,
                                    context.getResources().getText(R.string.this_playlist_is_already_downloaded),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Resources res = context.getResources();

                            if (!Functions.isNetworkAvailable(context)) {
                                Toast.makeText(context,
                                        res.getString(R.string.no_network_connection),
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                EventBus.getDefault().post(new DownloadOfflinePlaylistEvent(playlistData));
                            }
                        }
                    }
                }
            });
            // Favourite changes need a network connection; without one only a toast is shown and
            // the star is left as it is.
            holder.favoriteImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Resources res = context.getResources();

                    if (!Functions.isNetworkAvailable(context)) {
                        Toast.makeText(context,
                                res.getString(R.string.no_network_connection),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        toggleFavoritesPlaylist(holder, playlistData);
                    }
                }
            });
            holder.infoImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EventBus.getDefault().post(new PlaylistDescriptionEvent(playlistData.getTitle(), playlistData.getDescription()));
                }
            });
            // Hidden on every bind, whatever the playlist.
            holder.infoImageButton.setVisibility(View.GONE);

            holder.coverImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A global gate lets only one tap open a playlist. This adapter closes it only
                    // when it posts the start event; starting the player opens it again.
                    if (!CherryMusicApplication.canOpenPlaylist) {
                        System.out.println("canOpenPlaylist = false");
                        return;
                    }

                    System.out.println("canOpenPlaylist = true");

                    // Tapping the playlist that is already playing skips the network and
                    // permission checks: the default tint is restored after 50 ms, the start event
                    // is posted, and the now-playing tint returns 50 ms later, giving a short
                    // flash.
                    if (playlistData.getId() == playing_playlist_id) {
                        CherryMusicApplication.canOpenPlaylist = false;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                holder.coverImageView.setColorFilter(Color.parseColor("#4DFE6271"));
                                EventBus.getDefault().post(new StartPlayerActivityEvent(playlistData.getTitle(), playlistData.getId()));
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        holder.coverImageView.setColorFilter(Color.parseColor("#90000000"));
                                    }
                                }, 50);
                            }
                        }, 50);
                        return;
                    }

                    // Opening a different playlist needs a network connection unless the adapter
                    // is in offline mode.
                    if (!Functions.isNetworkAvailable(context) && !offline_mode) {
                        Toast.makeText(context,
                                context.getResources().getString(R.string.no_network_connection),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        // Without storage permission the tap ends here and the gate stays open, so
                        // a later tap can try again.
                        if (!Functions.isStoragePermissionGranted(activity)) {
                            return;
                        }
                        // The tint is set, then the gate is closed, before the event is posted.
                        holder.coverImageView.setColorFilter(Color.parseColor("#90000000"));
                        CherryMusicApplication.canOpenPlaylist = false;
                        EventBus.getDefault().post(new StartPlayerActivityEvent(playlistData.getTitle(), playlistData.getId()));
                    }
                }
            });
        }

        return convertView;
    }

    /**
     * Updates the icon and the model flag together so later binds of this row show the same state,
     * then posts the new value with the playlist id.
     */
    private void toggleFavoritesPlaylist(ViewHolder holder, Playlists.Data playlistData) {
        if (playlistData.getFavorite()) {
            holder.favoriteImageButton.setImageResource(R.drawable.ic_star_border_white_36dp);
            playlistData.setFavorite(false);
            EventBus.getDefault().post(new ToggleFavoritePlaylistEvent(playlistData.getId(), false));
        } else {
            holder.favoriteImageButton.setImageResource(R.drawable.ic_star_white_36dp);
            playlistData.setFavorite(true);
            EventBus.getDefault().post(new ToggleFavoritePlaylistEvent(playlistData.getId(), true));
        }
    }

    @NonNull
    @Override
    public Filter getFilter() {
        return mFilter;
    }

    /**
     * Matches playlists whose lowercased title contains the lowercased query anywhere; an empty
     * query matches every title.
     */
    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // The Android Filter runs this method off the UI thread and hands its result to
            // publishResults on the UI thread.
            String filterString = constraint.toString().toLowerCase();

            FilterResults results = new FilterResults();

            final List<Playlists.Data> list = data;

            int count = list.size();
            // Sized to the full list, the largest possible match count.
            final List<Playlists.Data> nlist = new ArrayList<>(count);

            Playlists.Data filterablePlaylist;

            for (int i = 0; i < count; i++) {
                System.out.println("filter check");
                filterablePlaylist = list.get(i);
                // Example: query "ROCK" becomes "rock", so "Classic Rock" is kept and "Jazz" is
                // dropped, giving count 1.
                if (filterablePlaylist.getTitle().toLowerCase().contains(filterString)) {
                    System.out.println("filter check imam " + filterablePlaylist.getTitle() + " " + filterablePlaylist.getId());
                    nlist.add(filterablePlaylist);
                }
            }

            results.values = nlist;
            results.count = nlist.size();

            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces the shown rows with the new list and redraws; data stays untouched, so the
            // next query searches every playlist again.
            filteredData = (List<Playlists.Data>) results.values;
            notifyDataSetChanged();
        }
    }
}
