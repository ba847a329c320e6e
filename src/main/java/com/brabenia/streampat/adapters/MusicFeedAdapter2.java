/*
 * Binds a list of MediaTrack items into feed rows showing title, artist, artwork, play state and
 * like and dislike counts, plus a stream count for the signed-in owner's own tracks and a status
 * label for admins (user type 1). getView recycles rows through ViewHolder and rewires every
 * listener on each bind, so taps act on the row's current position. A like or dislike is applied
 * to the in-memory track first, the row is recoloured and locked, and then a form POST is sent
 * with Volley over a connection opened by TlsConnections. The overflow menu checks sign-in, then
 * admin type, then ownership, and leads to playlist, flag, edit, delete, report or share actions.
 * Callers change the data through setMusicList, updateItem and setStreamsArray, and each of these
 * ends with notifyDataSetChanged.
 */
package com.brabenia.streampat.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brabenia.streampat.EditMetadataActivity;
import com.brabenia.streampat.R;
import com.brabenia.streampat.activity.ProfileActivity;
import com.brabenia.streampat.audiostreamer.MediaTrack;
import com.brabenia.streampat.helpers.AppUtils;
import com.brabenia.streampat.helpers.TinyDB;
import com.brabenia.streampat.helpers.TlsConnections;
import com.brabenia.streampat.helpers.User;
import com.brabenia.streampat.d3.remote.DatabaseRequests;
import com.brabenia.streampat.dialogs.SignUpDialog;
import com.brabenia.streampat.image.ProgressImageListener;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class MusicFeedAdapter2 extends BaseAdapter {
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Held by reference: the constructor stores the caller's list, and setMusicList refills that
	 * same object instead of replacing it.
	 */
	List<MediaTrack> musicList;
	public OnSongClickListener clickListener;
	private DisplayImageOptions options;
	private LayoutInflater inflate;
	/**
	 * Zero means no override; getView applies this colour to the artist, like and dislike text
	 * only when it is non-zero.
	 */
	private int currentPlayingColor;
	/**
	 * colorPlay tints the play icon and the running equalizer, and colorPause tints the stopped
	 * equalizer shown for a paused track.
	 */
	private ColorStateList colorPlay, colorPause;
	private ColorStateList voteTextColor; // a vote count's colour while the user has not voted
	/**
	 * Each element is a JSON object with a "musicId" field; getView counts the elements that match
	 * a track. While this is null, the owner's count row is hidden.
	 */
	private JsonArray streamsArray;
	private TinyDB tinyDB;
	private JsonParser parser = new JsonParser();
	Context mContext;
	/**
	 * Loaded once and shared by every row as the pop animation for a new like or dislike.
	 */
	private final Animation expandIn ;

	/**
	 * Receives the track at the tapped row's position when the row, the play icon or the album art
	 * is tapped.
	 */
	public interface OnSongClickListener {
		public void onSongClick(MediaTrack mediaItem);
	}

	/**
	 * A single listener instance serves every image load in every row.
	 */
	private ImageLoadingListener animateFirstListener = new ProgressImageListener();

	public MusicFeedAdapter2(Context context, List<MediaTrack> musicList) {
		this.musicList = musicList;
		mContext = context;

		inflate = LayoutInflater.from(context);
		// The tints are built once here, so getStateIcon does not resolve colours for every row it
		// binds.
		colorPlay = ColorStateList.valueOf(context.getResources().getColor(R.color.md_black_1000));
		colorPause = ColorStateList.valueOf(context.getResources().getColor(R.color.md_blue_grey_500_75));
		// Takes the platform default text colours from a throwaway TextView, so updateButtonState
		// can restore a count's colour after a recycled row showed the voted colour.
		voteTextColor = new TextView(context).getTextColors();

		// One placeholder is used while loading, for an empty URI and on failure; RGB_565 stores 2
		// bytes per pixel instead of 4, which halves bitmap memory for album and profile art.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.album_art3)
				.showImageForEmptyUri(R.drawable.album_art3)
				.showImageOnFail(R.drawable.album_art3)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();

		expandIn = android.view.animation.AnimationUtils.loadAnimation(context, R.anim.expand);
		tinyDB = new TinyDB(mContext);
	}

	/**
	 * Replaces the stream data and redraws; passing null hides the owner's count row again.
	 */
	public void setStreamsArray(JsonArray stream) {
		this.streamsArray = stream;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return musicList.size();
	}

	@Override
	public Object getItem(int position) {
		return musicList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = inflate.inflate(R.layout.inflate_allsongsitem2, null);

			holder = new ViewHolder();

			holder.rowLayout = convertView.findViewById(R.id.inflate_allsong_row);
			holder.albumArt = convertView.findViewById(R.id.img_mediaArt);
			holder.playStateIcon = convertView.findViewById(R.id.img_playState);
			holder.titleText = convertView.findViewById(R.id.text_mediaTitle);
			holder.descriptionText = convertView.findViewById(R.id.text_mediaDesc);
			holder.likeIcon = convertView.findViewById(R.id.like_iv);
			holder.dislikeIcon = convertView.findViewById(R.id.dislikes_iv);
			holder.likesLayout = convertView.findViewById(R.id.likes_layout);
			holder.dislikesLayout = convertView.findViewById(R.id.dislikes_layout);
			holder.likesText = convertView.findViewById(R.id.likes_tv);
			holder.dislikesText = convertView.findViewById(R.id.dislikes_tv);
			holder.profileIcon = convertView.findViewById(R.id.profile_iv);
			holder.moreIcon = convertView.findViewById(R.id.more_iv);
			holder.buysText = convertView.findViewById(R.id.buys_tv);
			holder.buysLayout = convertView.findViewById(R.id.buys_layout);
			holder.listensLayout = convertView.findViewById(R.id.listens_layout);
			TextView listensText = convertView.findViewById(R.id.listens_tv);
			holder.statusText = convertView.findViewById(R.id.status_tv);


			// The tag carries the holder, so a recycled row skips the findViewById lookups.
			convertView.setTag(holder);

		}

		else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Declared final so the profile-click lambda can capture this row's track.
		final MediaTrack mediaItem = musicList.get(position);

		holder.titleText.setText(mediaItem.getMediaTitle());
		holder.descriptionText.setText(mediaItem.getMediaArtist());
		holder.playStateIcon.setImageDrawable(getStateIcon(mContext, mediaItem.getPlayState()));

		imageLoader.displayImage(mediaItem.getMediaArt(), holder.albumArt, options, animateFirstListener);

		imageLoader.displayImage(mediaItem.getArtistProfilePicture(), holder.profileIcon, options, animateFirstListener);

		// Tapping the artist name opens that artist's profile, passing the artist fields as string
		// extras; "hasUploaded" is always "1".
		holder.descriptionText.setOnClickListener(v -> {
			Intent intent = new Intent(mContext, ProfileActivity.class);
			intent.putExtra("userId", mediaItem.getArtistId());
			intent.putExtra("hasUploaded", "1");
			intent.putExtra("username", mediaItem.getMediaArtist());
			intent.putExtra("profilePicture", mediaItem.getArtistProfilePicture());
			intent.putExtra("fullName",mediaItem.getArtistFullName());
			intent.putExtra("bio", mediaItem.getArtistBio());
			mContext.startActivity(intent);
		});


		// These three taps read musicList.get(position) when the click happens, so after a data
		// change they get whatever track is then at that index.
		holder.rowLayout.setOnClickListener(v -> {
			if (clickListener != null)
				clickListener.onSongClick(musicList.get(position));
		});

		holder.playStateIcon.setOnClickListener(v -> {
			if (clickListener != null)
				clickListener.onSongClick(musicList.get(position));
		});

		holder.albumArt.setOnClickListener(v -> {
			if (clickListener != null)
				clickListener.onSongClick(musicList.get(position));
		});

		holder.moreIcon.setOnClickListener(v -> {
			showOverflowMenu(musicList.get(position), v);
		});

		// A count of zero or less hides the number; INVISIBLE keeps its space, so the icons do not
		// shift.
		if (mediaItem.getLikes() > 0) {
			holder.likesText.setVisibility(View.VISIBLE);
			holder.likesText.setText("" + mediaItem.getLikes());
		}

		else  {
			holder.likesText.setVisibility(View.INVISIBLE);
		}

		if (mediaItem.getDislikes() > 0) {
			holder.dislikesText.setVisibility(View.VISIBLE);
			holder.dislikesText.setText("" + mediaItem.getDislikes());
		}

		else {
			holder.dislikesText.setVisibility(View.INVISIBLE);
		}

		// Runs on every bind, because a recycled row may still carry the locked, coloured state of
		// the track it showed before.
		updateButtonState(holder.likeIcon, holder.likesText, holder.likesLayout, mediaItem.getLikedUsers());
		updateButtonState(holder.dislikeIcon, holder.dislikesText, holder.dislikesLayout, mediaItem.getDisLikedUsers());

		// An effectively final copy of the holder, so the vote lambdas can capture it.
		ViewHolder holderFinal = holder;

		holder.likeIcon.setOnClickListener(v -> {
			likeItem(holderFinal, position);

		});

		holder.likesText.setOnClickListener(v -> {
			likeItem(holderFinal, position);

		});

		holder.likesLayout.setOnClickListener(v -> {
			likeItem(holderFinal, position);

		});

		holder.dislikesText.setOnClickListener(v -> {
			dislikeItem(holderFinal, position);

		});

		holder.dislikeIcon.setOnClickListener(v -> {
			dislikeItem(holderFinal, position);

		});

		holder.dislikesLayout.setOnClickListener(v -> {
			dislikeItem(holderFinal, position);

		});

		// Only the track's own artist sees a count. When signed out, getObjectId() can be null,
		// and equals(null) is false, so the counts stay hidden.
		if (mediaItem.getArtistId().equals(User.getCurrentUser().getObjectId())) {
			holder.buysLayout.setVisibility(View.VISIBLE);
			holder.listensLayout.setVisibility(View.VISIBLE);

			// The count is the number of stream entries whose musicId equals the track id,
			// ignoring case; for example, two of three entries matching "ab12" display 2.
			// listensLayout ends up GONE in every branch.
			if (streamsArray != null ) {
				int streamCount = 0;
				for (int i = 0; i<streamsArray.size(); i++) {
					JsonObject streamObject = streamsArray.get(i).getAsJsonObject();
					if (AppUtils.getJsonString("musicId", streamObject).equalsIgnoreCase(mediaItem.getMediaId())) {
						streamCount++;

						streamObject.get("secondsOfStreaming").getAsInt();


					}
				}

				holder.buysText.setText(String.valueOf(streamCount));
				holder.buysLayout.setVisibility(View.VISIBLE);
				holder.listensLayout.setVisibility(View.GONE);
			}

			else {
				holder.buysLayout.setVisibility(View.GONE);
				holder.listensLayout.setVisibility(View.GONE);
			}

		}

		else {
			holder.buysLayout.setVisibility(View.GONE);
			holder.listensLayout.setVisibility(View.GONE);
		}

		// Applied after the vote colours, so a non-zero playing colour overrides the primary
		// colour that updateButtonState set.
		if (currentPlayingColor != 0) {
			holder.descriptionText.setTextColor(currentPlayingColor);
			holder.likesText.setTextColor(currentPlayingColor);
			holder.dislikesText.setTextColor(currentPlayingColor);

		}

		// The admin label maps status 0 to posted, 1 to seen, 2 to flagged and 3 to deleted; any
		// other value keeps the text and colour the recycled row last had.
		if (User.getCurrentUser().getUserType() == 1) {
			holder.statusText.setVisibility(View.VISIBLE);

			switch (mediaItem.getStatus()) {
				case 0 :{
					holder.statusText.setText("posted");
					holder.statusText.setTextColor(mContext.getResources().getColor(R.color.md_blue_grey_500));
				}
				break;

				case 1: {
					holder.statusText.setText("seen");
					holder.statusText.setTextColor(mContext.getResources().getColor(R.color.md_green_500));
				}
				break;

				case 2: {
					holder.statusText.setText("flagged");
					holder.statusText.setTextColor(mContext.getResources().getColor(R.color.md_red_500));
				}
				break;

				case 3: {
					holder.statusText.setText("deleted");
					holder.statusText.setTextColor(mContext.getResources().getColor(R.color.md_blue_500));
				}
				break;
			}

		}

		else {
			holder.statusText.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Looks the track up with equals first, then falls back to matching the media id ignoring
	 * case; for example, a copy with id "AB12" replaces the entry whose id is "ab12". The adapter
	 * is notified even when nothing is found or the argument is null.
	 */
	public void updateItem(MediaTrack track) {
		if (musicList != null && track!= null ) {

			int index = musicList.indexOf(track);
			if (index == -1) {
				for (int i = 0; i<musicList.size(); i++) {
					if (musicList.get(i).getMediaId().equalsIgnoreCase(track.getMediaId())) {
						index = i;
						break;
					}
				}
			}

			// Guards the -1 that both lookups leave when there is no match.
			if (index >= 0  && index < musicList.size()) {
				musicList.set(index, track);
			}
		}

		notifyDataSetChanged();
	}

	/**
	 * Clearing and refilling the held list also changes the caller's original list. If the adapter
	 * was built with a null list, nothing is stored, but observers are still notified.
	 */
	public void setMusicList(List<MediaTrack> musicList) {
		if (this.musicList != null) {
			this.musicList.clear();
			this.musicList.addAll(musicList);
		}
		notifyDataSetChanged();
	}

	public void setClickListener(OnSongClickListener clickListener) {
		this.clickListener = clickListener;
	}

	/**
	 * Returns a new, tinted drawable for each bind. STATE_NONE and any unlisted state get the play
	 * icon, a paused track gets the equalizer without starting it, and a playing track gets the
	 * equalizer started.
	 */
	private Drawable getStateIcon(Context context, int playState) {

		switch (playState) {

			case PlaybackStateCompat.STATE_NONE: {
				Drawable drawable  = ContextCompat.getDrawable(context, R.drawable.ic_play);
				DrawableCompat.setTintList(drawable, colorPlay);
				return drawable;
			}

			case PlaybackStateCompat.STATE_PAUSED : {
				Drawable drawable = ContextCompat.getDrawable(context, R.drawable.equalizer);
				DrawableCompat.setTintList(drawable, colorPause);
				return drawable;
			}

			case PlaybackStateCompat.STATE_PLAYING : {
				// The cast relies on R.drawable.equalizer being a frame animation; start() is what
				// makes its frames cycle in the row.
				AnimationDrawable drawable = (AnimationDrawable) ContextCompat.getDrawable(context, R.drawable.equalizer);
				DrawableCompat.setTintList(drawable, colorPlay);
				drawable.start();

				return drawable;
			}


			default: {
				Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_play);
				DrawableCompat.setTintList(drawable, colorPlay);
				return drawable;
			}
		}
	}

	/**
	 * A signed-out user is sent to SignUpDialog and no menu is shown. Otherwise, one of three
	 * menus is inflated, each with its own item handler, and the menu is shown at the end.
	 */
	private void showOverflowMenu(final MediaTrack mediaItem, View view) {
		if (User.getCurrentUser().getObjectId() == null ) {
			AppUtils.startActivity(mContext, SignUpDialog.class);
		}

		else {
			PopupMenu popupMenu = new PopupMenu(mContext, view);

			MenuInflater inflater = popupMenu.getMenuInflater();
			// The admin check comes first, so an admin gets the admin menu even on their own
			// posts.
			if (User.getCurrentUser().getUserType() == 1) {//if admin
				inflater.inflate(R.menu.overflow_admin, popupMenu.getMenu());

				popupMenu.setOnMenuItemClickListener(item -> {
					switch (item.getItemId()) {

						case R.id.action_add_to_playlist: {
							AppUtils.addToPlaylist(mediaItem, mContext);
						}
						break;

						// FlagClickListener receives the input box and the track, and handles the
						// Ok press of this dialog.
						case R.id.action_flag: {
							String problem = mContext.getResources().getStringArray(R.array.postProblems)[0];
							AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
							builder.setTitle("What does this post contain?");

							final EditText input = new EditText(mContext);
							input.setHint("Share details, including the song and the artist whose content has been violated");
							builder.setView(input);

							builder.setPositiveButton("Ok", new FlagClickListener(this, input, mediaItem));
							builder.setNegativeButton("Cancel", null);
							builder.create().show();
						}

						break;

						case R.id.action_share : {

							shareSong(mediaItem);
						}
						break;
					}

					return false;
				});
			}

			else {

				// The owner's menu offers edit, delete and share.
				if (mediaItem.getArtistId().equals(User.getCurrentUserFor(mContext).getObjectId())) {
					inflater.inflate(R.menu.overflow_feed_my_post, popupMenu.getMenu());

					popupMenu.setOnMenuItemClickListener(item -> {
						switch (item.getItemId()) {

							case R.id.action_edit : {
								// The track travels to the edit screen through TinyDB under the
								// key "songToEdit" rather than as intent extras.
								tinyDB.putObject("songToEdit", mediaItem);
								AppUtils.startActivity(mContext, EditMetadataActivity.class);
							}
							break;

							case R.id.action_delete: {
								AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
								builder.setTitle("Delete this post?");
								builder.setMessage("The post will be made unavailable to new users, though people who already purchased it will still have it in their playlist.");

								// Deleting does not remove the row: it sets status to 3, the same
								// value the admin label shows as "deleted", through a
								// parameterised update keyed by musicId.
								builder.setPositiveButton("Ok", (dialog, which) -> {
									DatabaseRequests.update(mContext, "Music SET status = 3 WHERE musicId = ?",
											new DeleteSongCallback(MusicFeedAdapter2.this, mediaItem), mediaItem.getMediaId());
								});

								builder.setNegativeButton("Cancel", null);
								builder.create().show();
							}
							break;


							case R.id.action_share : {

								shareSong(mediaItem);
							}
							break;
						}

						return false;
					});

				} else {
					inflater.inflate(R.menu.overflow_post_menu, popupMenu.getMenu());

					popupMenu.setOnMenuItemClickListener(item -> {
						switch (item.getItemId()) {

							case R.id.action_report_post: {

								// single-element holder for the problem picked in the choice list
								String[] problem = {mContext.getResources().getStringArray(R.array.postProblems)[0]};

								AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
								builder.setTitle("What does this post contain?");

								final EditText input = new EditText(mContext);
								input.setHint("Share details, including the song and the artist whose content has been violated");
								builder.setView(input);
								builder.setSingleChoiceItems(R.array.postProblems, 0, new ProblemSelectListener(this, problem));
								// An Ok press with empty details only shows a toast, and the
								// dialog still closes. Otherwise the message is "<chosen problem>:
								// <details>", and the "report sent" toast appears before the
								// insert is sent; INSERT IGNORE skips a row that would duplicate a
								// unique key.
								builder.setPositiveButton("Ok", (dialog, which) -> {
									String details = input.getText().toString();
									if (details.isEmpty()) {
										AppUtils.showLongToast(mContext, "Please enter the details about the infringement");
									}
									else  {
										AppUtils.showLongToast(mContext, "report sent");
										DatabaseRequests.insert(mContext, "INSERT IGNORE INTO Reports (musicId, reporter, message)  VALUES (?, ?, ?)",
												new ReportNotifyCallback(MusicFeedAdapter2.this, mediaItem), mediaItem.getMediaId(), User.getCurrentUser().getObjectId(), problem[0] + ": " + details);
									}
								});
								builder.setNegativeButton("Cancel", null);
								builder.create().show();

							}
							break;

							case R.id.action_share : {

								shareSong(mediaItem);
							}
							break;
						}

						return false;
					});
				}
			}
			popupMenu.show();
		}
	}

	/**
	 * Caches one row's views; it lives in the row's tag between binds.
	 */
	public static class ViewHolder {
		LinearLayout rowLayout;
		ImageView albumArt;
		ImageView playStateIcon, likeIcon, dislikeIcon;
		ImageView moreIcon;
		ImageView profileIcon;
		TextView titleText, likesText, dislikesText, descriptionText, buysText, statusText;
		LinearLayout likesLayout, dislikesLayout;
		android.widget.LinearLayout buysLayout, listensLayout;

	}

	/**
	 * Does nothing for a user already in the liked list. Otherwise it updates the track and row at
	 * once, before the server answers, so the count stays raised even if the request fails.
	 */
	private void likeItem(ViewHolder holder, int position) {
		if (User.getCurrentUser().getObjectId() == null) {
			AppUtils.startActivity(mContext, SignUpDialog.class);
			return;
		}

		// split(",") plus contains gives exact-token matching: user "c" matches "a,c" but not
		// "a,cc".
		if (Arrays.asList(musicList.get(position).getLikedUsers().split(",")).contains(User.getCurrentUser().getObjectId())) {
		} else {

			new Thread() {
				@Override
				public void run() {
					super.run();
				}
			};

			int likes = musicList.get(position).getLikes();
			musicList.get(position).setLikes(likes + 1);
			// Appends the user id, so "a,b" becomes "a,b,c"; an empty list becomes ",c", whose
			// split still contains "c".
			musicList.get(position).setLikedUsers((musicList.get(position).getLikedUsers() + "," + User.getCurrentUser().getObjectId()));

			holder.likesLayout.startAnimation(expandIn);

			// Locks the dislike controls as well, so the same row cannot record both votes until
			// it is rebound. The next bind unlocks each side only if the user is absent from that
			// side's list.
			holder.dislikesText.setClickable(false);
			holder.dislikesLayout.setClickable(false);
			holder.dislikeIcon.setClickable(false);

			holder.likesLayout.setClickable(false);
			holder.likeIcon.setClickable(false);
			holder.likesText.setClickable(false);

			holder.likeIcon.setAlpha(1f);
			holder.likeIcon.setColorFilter(mContext.getResources().getColor(R.color.colorPrimary));
			holder.likesText.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));

			holder.likesText.setVisibility(View.VISIBLE);
			holder.likesText.setText("" + musicList.get(position).getLikes());

			// Ignores the URL Volley passes in and opens the fixed endpoint through TlsConnections
			// with a raw certificate resource. If opening fails, the exception is printed and null
			// is returned to Volley.
			final HurlStack httpStack = new HurlStack() {
				@Override
				protected HttpURLConnection createConnection(URL url) {
					HttpsURLConnection connection = null;
					try {
						connection = TlsConnections.openConnection("https://songhub.example/app_reloaded/random_functions.php", mContext, R.raw.infosylum_cert, false);
					} catch (Exception e) {
						e.printStackTrace();
					}

					return connection;
				}
			};

			// Expects a JSON object with an integer "error"; 0 counts as success. A reply that
			// does not parse, or lacks that field, shows the raw response in an error dialog.
			final Request<String> request = new StringRequest(Request.Method.POST, "https://songhub.example/app_reloaded/random_functions.php", new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					try {

						final JsonObject object = parser.parse(response).getAsJsonObject();

						if (object.get("error").getAsInt() == 0) {

							// No push notification or feedback entry is sent when artists like
							// their own track.
							if (!musicList.get(position).getArtistId().equalsIgnoreCase(User.getCurrentUser().getObjectId())) {
								String userFilter = "SELECT * FROM Users WHERE userId  = ?";
								String notificationBody = User.getCurrentUser().getUsername() + " liked your post ";
								AppUtils.sendPushNotification(userFilter, User.getCurrentUser().getUsername(), " liked your post ", mContext, 2, null, musicList.get(position).getArtistId());

								AppUtils.postFeedbackRequest(userFilter, notificationBody, mContext, 0, musicList.get(position).getMediaId(), musicList.get(position).getArtistId());
							}
						}
					} catch (Exception e) {
						AppUtils.showErrorDialog(e.getMessage(), response, mContext);
					}


				}
			}, new Response.ErrorListener() {
				// Network failures are ignored here, and the local increment stays as it is.
				@Override
				public void onErrorResponse(VolleyError error) {
				}
			}) {
				@Override
				protected Map<String, String> getParams() {
					HashMap<String, String> params = new HashMap<>();
					params.put("likeFeedItem", "1");
					params.put("musicId", musicList.get(position).getMediaId());
					params.put("userId", User.getCurrentUser().getObjectId());
					return params;
				}
			};

			// Allows 40000 ms per attempt, with Volley's default retry count and backoff
			// multiplier.
			request.setRetryPolicy(new DefaultRetryPolicy(40000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

			// A new queue is built for each vote, on top of the custom stack above.
			AppUtils.sendOnce(Volley.newRequestQueue(mContext, httpStack), request);
		}
	}


	/**
	 * Mirrors likeItem for the dislike count and list, but the server reply only checks that the
	 * reply parses, and no notification is sent.
	 */
	private void dislikeItem(ViewHolder holder, int position) {
		if (User.getCurrentUser().getObjectId() == null) {
			AppUtils.startActivity(mContext, SignUpDialog.class);
			return;
		}

		if (Arrays.asList(musicList.get(position).getDisLikedUsers().split(",")).contains(User.getCurrentUser().getObjectId())) {
		} else {
			new Thread() {
				@Override
				public void run() {
					super.run();
				}
			};

			int dislikes = musicList.get(position).getDislikes();
			musicList.get(position).setDislikes(dislikes + 1);
			musicList.get(position).setDisLikedUsers((musicList.get(position).getDisLikedUsers() + "," + User.getCurrentUser().getObjectId()));

			// Locks the like side first, so the row cannot record both votes until it is rebound.
			holder.likesText.setClickable(false);
			holder.likeIcon.setClickable(false);
			holder.likesLayout.setClickable(false);
			holder.likesText.setClickable(false);

			holder.dislikesLayout.startAnimation(expandIn);
			holder.dislikesLayout.setClickable(false);
			holder.dislikeIcon.setClickable(false);
			holder.dislikesText.setClickable(false);

			holder.dislikeIcon.setAlpha(1f);
			holder.dislikeIcon.setColorFilter(mContext.getResources().getColor(R.color.colorPrimary));
			holder.dislikesText.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));

			holder.dislikesText.setVisibility(View.VISIBLE);
			holder.dislikesText.setText("" + musicList.get(position).getDislikes());

			final HurlStack httpStack = new HurlStack() {
				@Override
				protected HttpURLConnection createConnection(URL url) {
					HttpsURLConnection connection = null;
					try {
						connection = TlsConnections.openConnection("https://songhub.example/app_reloaded/random_functions.php", mContext, R.raw.infosylum_cert, false);
					} catch (Exception e) {
						e.printStackTrace();
					}

					return connection;
				}
			};


			final Request<String> request = new StringRequest(Request.Method.POST, "https://songhub.example/app_reloaded/random_functions.php", new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					try {
						final JsonObject object = parser.parse(response).getAsJsonObject();

						// Reading "error" makes a reply without that field throw, so it reaches
						// the error dialog.
						object.get("error").getAsInt();
					} catch (Exception e) {
						AppUtils.showErrorDialog(e.getMessage(), response, mContext);
					}

				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
				}
			}) {
				@Override
				protected Map<String, String> getParams() {
					HashMap<String, String> params = new HashMap<>();
					params.put("dislikeFeedItem", "1");
					params.put("musicId", musicList.get(position).getMediaId());
					params.put("userId", User.getCurrentUser().getObjectId());
					return params;
				}
			};

			request.setRetryPolicy(new DefaultRetryPolicy(40000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

			AppUtils.sendOnce(Volley.newRequestQueue(mContext, httpStack), request);
		}
	}


	/**
	 * Serves either vote list. A user in the list gets locked controls in the primary colour;
	 * anyone else, including a signed-out user whose id is null, gets clickable controls with the
	 * tint cleared and the default text colours restored.
	 */
	private void updateButtonState(ImageView button, TextView buttonText, LinearLayout buttonLayout, String likedUsers) {
		if (Arrays.asList(likedUsers.split(",")).contains(User.getCurrentUser().getObjectId())) {
			buttonLayout.setClickable(false);
			button.setClickable(false);
			buttonText.setClickable(false);

			button.setColorFilter(mContext.getResources().getColor(R.color.colorPrimary));
			buttonText.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
		} else {
			buttonLayout.setClickable(true);
			button.setClickable(true);
			buttonText.setClickable(true);
			button.clearColorFilter();
			buttonText.setTextColor(voteTextColor);
		}
	}

	/**
	 * Shares a plain-text link built from the media id, with the artist's full name as subject and
	 * the track title as title, through the system chooser.
	 */
	private void shareSong(MediaTrack mediaItem) {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");

		String shareBody = "https://songhub.example/music.php?music=" + mediaItem.getMediaId();

		share.putExtra(Intent.EXTRA_SUBJECT, mediaItem.getArtistFullName());
		share.putExtra(Intent.EXTRA_TEXT, shareBody);
		share.putExtra(Intent.EXTRA_TITLE, mediaItem.getMediaTitle());

		(mContext).startActivity(Intent.createChooser(share, "Share via"));
	}
}
