/*
 * Adds a movie's details to a result's options dialog. create hands the title, button labels,
 * layout and DialogListener to init and keeps the movie fields. bindView writes the rating, info
 * and plot into the view, wires the subtitle view to the Listener and starts the poster fetch. The
 * poster is downloaded with OkHttp on a new thread, decoded to a Bitmap and posted back to the
 * ImageView's thread.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.j.android.ezt.R;
import com.j.android.ezt.services.entity.MovieInfo;

import okhttp3.Request;
import okhttp3.Response;

/**
 * The options dialog of a result with movie info: its rating, details, plot and poster, the
 * download (or watch), copy and share buttons, and the movie's subtitles.
 */
public class TorrentOptionsDialog extends DialogFactory {

    public interface Listener {
        void onDownloadClicked(View torrentItemView, String remoteUrl);
    }

    private float rating;
    private String info;
    private String plot;
    private String poster;
    private MovieInfo movieInfo;
    private Listener downloadListener;

    public static TorrentOptionsDialog create(String title, float rating, String info, String plot, int layoutRes,
                                              DialogListener dialogListener, String poster, String downloadLabel,
                                              String copyLabel, String shareLabel, MovieInfo movieInfo,
                                              Listener listener) {
        TorrentOptionsDialog dialog = init(new TorrentOptionsDialog(), title, null, layoutRes,
                downloadLabel, copyLabel, shareLabel, dialogListener);
        dialog.rating = rating;
        dialog.info = info;
        dialog.plot = plot;
        dialog.poster = poster;
        dialog.movieInfo = movieInfo;
        dialog.downloadListener = listener;
        return dialog;
    }

    /**
     * The rating is written through String.valueOf, so 8.1f reads "8.1".
     */
    @Override
    protected void bindView(final View view) {
        ((TextView) view.findViewById(R.id.movie_rating)).setText(String.valueOf(rating));
        ((TextView) view.findViewById(R.id.movie_info)).setText(info);
        ((TextView) view.findViewById(R.id.movie_plot)).setText(plot);
        View subtitles = view.findViewById(R.id.movie_subtitles);
        // movieInfo must not be null, because its Subtitles field is read unconditionally; without
        // subtitles the view is hidden, so its listener never fires.
        if (movieInfo.Subtitles == null || movieInfo.Subtitles.isEmpty()) {
            subtitles.setVisibility(View.GONE);
        }
        subtitles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Subtitles is handed over as the remote URL, together with the whole dialog view.
                downloadListener.onDownloadClicked(view, movieInfo.Subtitles);
            }
        });
        // A null or empty poster skips the network fetch and leaves the ImageView as inflated.
        if (poster != null && !poster.isEmpty()) {
            loadPoster((ImageView) view.findViewById(R.id.movie_poster));
        }
    }

    private void loadPoster(final ImageView posterView) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // try-with-resources closes the Response, which frees the connection even when
                // decoding throws.
                try (Response response = AppUtils.http.newCall(new Request.Builder().url(poster).build()).execute()) {
                    final Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                    // Views may only be changed on their UI thread, so the bitmap is posted rather
                    // than set here; decodeStream gives null for data it cannot decode.
                    posterView.post(new Runnable() {
                        @Override
                        public void run() {
                            posterView.setImageBitmap(bitmap);
                        }
                    });
                } catch (Exception ex) {
                    // Any failure, network or decoding, is only logged; the poster stays empty and
                    // nothing retries.
                    AppUtils.logError(ex);
                }
            }
        }).start();
    }
}
