/*
 * Lists playlist names and highlights the row whose name equals current_playlist: a grey
 * background plus an equalizer icon, animated while is_playing is true and paused otherwise. Rows
 * are recycled, and a ViewHolder in each row's tag caches its child views. setIs_playing changes
 * only the flag, so rows show the new state the next time getView runs for them.
 */
package lt.zalvanor.cherrymusicplayer.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import lt.zalvanor.cherrymusicplayer.R;

public class DropdownListAdapter extends ArrayAdapter<String> {

    private String current_playlist;

    /**
     * ArrayAdapter keeps textViewResourceId for views this class does not override, such as
     * dropdown views. getView inflates custom_dropdown_list instead.
     */
    public DropdownListAdapter(Context context, int textViewResourceId, List<String> playlists, String current_playlist, boolean is_playing) {
        super(context, textViewResourceId, playlists);
        this.context = context;
        this.current_playlist = current_playlist;
        this.is_playing = is_playing;
    }

    public void setIs_playing(boolean is_playing) {
        this.is_playing = is_playing;
    }

    private Context context;
    private boolean is_playing;

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        final ViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With a null parent the inflated root's layout parameters are not applied.
            convertView = inflater.inflate(R.layout.custom_dropdown_list, null);
            holder = new ViewHolder();
            holder.playlistNameTextView = convertView.findViewById(R.id.textView);
            holder.playlistImageView = convertView.findViewById(R.id.imageView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A null item skips all binding, so a recycled row keeps its previous text and background.
        String playlist_name = getItem(position);
        if (playlist_name != null) {
            // A null current_playlist never matches, so no row is highlighted.
            boolean is_playlist_currently_playing = (playlist_name.equals(current_playlist));

            holder.playlistNameTextView.setText(playlist_name);
            convertView.setBackgroundColor(Color.parseColor(is_playlist_currently_playing ? "#e5e5e5" : "#ffffff"));

            if (is_playlist_currently_playing) {
                // Example: with current_playlist "Rock", the "Rock" row gets anim_grey if
                // is_playing is true, or the static pause drawable if it is false.
                holder.playlistImageView.setBackgroundResource(is_playing ? R.drawable.anim_grey : R.drawable.equalizer_grey_pause);
                if (is_playing) {
                    // Posted to the view's queue, so the animation starts after getView returns.
                    // The cast is guarded in case the background is not an AnimationDrawable.
                    holder.playlistImageView.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                AnimationDrawable frameAnimation = (AnimationDrawable) holder.playlistImageView.getBackground();
                                if (frameAnimation != null) {
                                    frameAnimation.start();
                                }
                            } catch (ClassCastException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            } else {
                // Clears an icon left behind by a recycled row that was highlighted earlier.
                holder.playlistImageView.setBackgroundResource(0);
            }
        }

        return convertView;
    }

    /**
     * Caches the child views so recycled rows skip the findViewById lookups.
     */
    private class ViewHolder {
        TextView playlistNameTextView;
        ImageView playlistImageView;
    }
}
