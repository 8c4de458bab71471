/*
 * Feeds TorrentResult rows to a RecyclerView from a list it shares with its creator, and keeps the
 * paging state. setItems with a query starts over, setItems alone appends one page, and showAll
 * shows a finished list; getNextPage and getQuery tell the caller what to load next. Binding shows
 * the name, the category and a bookmark icon looked up in the app's bookmark storage. Clicks, long
 * clicks, options taps and bookmark taps go to the Callback with the row's position at tap time.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.j.android.ezt.MainApplication;
import com.j.android.ezt.R;
import com.j.android.ezt.services.entity.TorrentResult;

import java.util.List;

/**
 * The rows of the results list. Search pages are added one after the other; a page shorter than
 * PAGE_SIZE is the last one.
 */
public class ResultsAdapter extends RecyclerView.Adapter<ResultsAdapter.ViewHolder> {
    /**
     * A page of exactly 10 still counts as full; only a shorter page ends the paging.
     */
    public static final int PAGE_SIZE = 10;

    public interface Listener {
        interface Callback {
            void onTorrentClick(int position, TorrentResult result);

            boolean onTorrentLongClick(int position, TorrentResult result);

            void onTorrentOptions(int position, TorrentResult result);

            void onBookmarkToggle(int position, TorrentResult result, ImageView bookmarkBtn);
        }
    }

    private final List<TorrentResult> items;
    private final Context context;
    private final int layoutRes;
    private final Listener.Callback callback;
    private String query = "";
    /**
     * The last page shown, or -1 when there is no further page.
     */
    private int page = -1;

    public ResultsAdapter(List<TorrentResult> items, Context context, int layoutRes, Listener.Callback callback) {
        this.items = items;
        this.context = context;
        this.layoutRes = layoutRes;
        this.callback = callback;
    }

    /**
     * Shows the first page of a new query.
     */
    public void setItems(List<TorrentResult> results, String query) {
        this.query = query;
        // Reset before delegating, so the new query's first full page yields 0 instead of
        // continuing the old count.
        page = -1;
        // The list given to the constructor is cleared and refilled in place, never replaced.
        items.clear();
        setItems(results);
    }

    /**
     * Adds the next page.
     */
    public void setItems(List<TorrentResult> results) {
        items.addAll(results);
        // From -1, a full page of 10 gives 0 and another full page gives 1; a page of 2 gives -1,
        // so 10 and then 2 results leave 12 rows and no further page.
        page = results.size() < PAGE_SIZE ? -1 : page + 1;
        notifyDataSetChanged();
    }

    /**
     * Shows a whole list that has no further page.
     */
    public void showAll(List<TorrentResult> results) {
        setItems(results, "");
        // setItems would leave 0 for a list of 10 or more rows; forcing -1 stops any load-more for
        // it.
        page = -1;
    }

    /**
     * Returns -1 when paging has ended, otherwise the 0-based index of the last page added.
     */
    public int getNextPage() {
        return page;
    }

    public String getQuery() {
        return query;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(layoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final TorrentResult result = items.get(position);
        holder.name.setText(result.getName());
        holder.category.setText(result.getCategory1());
        // The storage is read on every bind, so a toggled bookmark shows correctly once the row is
        // rebound.
        holder.bookmark.setImageResource(MainApplication.getInstance().getBookmarkStorage().exists(result.getId())
                ? R.drawable.ic_bookmark_black_24dp : R.drawable.ic_bookmark_border_black_24dp);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition is read at tap time, so the position stays right after rows
                // shift; result is the item captured at bind.
                callback.onTorrentClick(holder.getAdapterPosition(), result);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return callback.onTorrentLongClick(holder.getAdapterPosition(), result);
            }
        });
        holder.options.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onTorrentOptions(holder.getAdapterPosition(), result);
            }
        });
        holder.bookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onBookmarkToggle(holder.getAdapterPosition(), result, holder.bookmark);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView category;
        final ImageView bookmark;
        final ImageView options;

        /**
         * All four ids must be in the row layout: a missing one leaves a null field that fails at
         * bind.
         */
        ViewHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.torrent_name);
            category = (TextView) view.findViewById(R.id.torrent_category);
            bookmark = (ImageView) view.findViewById(R.id.bookmark_button);
            options = (ImageView) view.findViewById(R.id.options_button);
        }
    }
}
