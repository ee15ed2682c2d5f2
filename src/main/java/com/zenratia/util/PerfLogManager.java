/*
 * Records timestamped performance events relative to a start time and writes them as a
 * tab-separated timeline to perf_log.txt in the app files directory. setup must run first: it
 * stamps mStartTick, creates the event list and turns recording on, and before that (or after
 * shutdown) addEvent and addLogItem do nothing. Each item renders one row whose columns are 100 ms
 * buckets from 0 to mTimeout, under a header row of bucket indexes. dump passes the work to a
 * background DumpTask that reads this manager's list, start tick and timeout.
 */
package com.zenratia.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import jp.quasatro.util.MyAsyncTask;
import jp.quasatro.util.MyLog;

/**
 * パフォーマンス情報簡易記録
 *
 *　開始時刻、ステータス更新時刻等の各種イベント時刻を記録する
 */
public class PerfLogManager {
	/**
	 * Wall-clock time of setup; every item's position on the timeline is measured from this value.
	 */
	public long mStartTick;
	/**
	 * Stays null until setup and becomes null again after shutdown.
	 */
	public ArrayList<ItemBase> mEvents = null;

	public boolean mEnabled = false;

	public static abstract class ItemBase {
		/**
		 * Width of one timeline column, in milliseconds.
		 */
		public static final long DIFF_TIME = 100;

		/**
		 * Creation time in milliseconds, taken when the item is constructed.
		 */
		public final long mTick;

		protected ItemBase() {
			mTick = System.currentTimeMillis();
		}

		/**
		 * Appends the two cells that follow each row's label, so every row lines up with the
		 * header.
		 */
		public static void addLeftFixedTabs( StringBuilder sb ) {
			sb.append( "\t" );
			sb.append( " \t" );
		}

		public abstract String makeLine(long startTick, int timeout);

		public static String makeHeaderLine( int timeout ) {
			StringBuilder sb = new StringBuilder( 1024 );

			sb.append( "" );
			addLeftFixedTabs(sb);

			// With a timeout of 5000 the header has 51 columns labelled 0 through 50, one for each
			// 100 ms bucket.
			for( long time = 0; time <= timeout; time += DIFF_TIME ) {
				sb.append( time/DIFF_TIME );
				sb.append( "\t" );
			}
			sb.append( "\n" );

			return sb.toString();
		}
	}

	public static class EventItem extends ItemBase {
		public String mEventText;

		private EventItem() {
		}

		@Override
        public String makeLine( long startTick, int timeout ) {
			// Offset of this event from setup, for example 250 ms.
			long time = mTick - startTick;

			StringBuilder sb = new StringBuilder( 1024 );

			sb.append( mEventText );
			addLeftFixedTabs(sb);

			// t++ together with t += DIFF_TIME-1 moves t forward by 100 per column; the text goes
			// in the bucket where t < time < t + 100, so 250 ms lands in bucket 2, and an offset
			// that is exactly a multiple of 100 lands in no bucket.
			for( long t = 0; t <= timeout; t++, t+=DIFF_TIME-1 ) {
				if( t < time && time < t + DIFF_TIME ) {
					sb.append( mEventText );
				}

				sb.append( "\t" );
			}

			sb.append( "\n" );

			return sb.toString();
		}

		/**
		 * Returns this, so addEvent can create the item and set its text in one expression.
		 */
		public ItemBase setEventText( final String text ) {
			mEventText = text;

			return this;
		}
	}

	public static class LogItem extends ItemBase {
		/**
		 * mTimes and mEventNames are parallel lists: index j holds the time and the name of the
		 * j-th event.
		 */
		public final ArrayList<Long> mTimes = new ArrayList<>();
		public final ArrayList<String> mEventNames = new ArrayList<>();
		public String mTitle;
		public long mEndTime = 0;

		/**
		 * Null-tolerant variant, for the null item that addLogItem returns while recording is
		 * disabled.
		 */
		public static void addEvent( LogItem it, String name ) {
			if( it != null ) {
				it.addEvent( name );
			}
		}

		public void addEvent( String name ) {
			mTimes.add( System.currentTimeMillis() );
			mEventNames.add( name );
		}

		public void addTitle( String title ) {
			mTitle = title;
		}

		/**
		 * Must be called for the row to show anything: while mEndTime is still 0, the fill loop
		 * stops at the first bucket.
		 */
		public void finish() {
			mEndTime = System.currentTimeMillis();
		}

        @Override
		public String makeLine( long startTick, int timeout ) {
			StringBuilder sb = new StringBuilder( 1024 );

			sb.append( mTitle );
			addLeftFixedTabs( sb );


			ArrayList<String> items = new ArrayList<String>();

			// One empty cell per bucket, the same number of columns as the header.
			for( long t = 0; t <= timeout; t+=DIFF_TIME ) {
				items.add( "" );
			}

			// 直前の枠のイベント名は次のイベントまで引き継がれる
			String text = "";
			for( int i = 0; i < items.size(); i++ ) {
				long t = i*DIFF_TIME;
				// Buckets after the finish time stay empty; for example, events "A" at 50 ms and
				// "B" at 230 ms with finish at 400 ms fill the first five cells with A, A, B, B, B
				// and leave the rest blank.
				if( t > mEndTime - startTick ) {
					break;
				}

				// When several events fall into one bucket, the last one in the list wins.
				for( int j = 0; j < mTimes.size(); j++ ) {
					long time = mTimes.get( j ) - startTick;

					String eventName = mEventNames.get( j );

					if( t < time && time < t + DIFF_TIME ) {
						text = eventName;
					}
				}

				items.set( i, text );
			}


			for( String item : items ) {
                sb.append( item );
                sb.append( "\t" );
            }

			sb.append( "\n" );

			return sb.toString();
		}
	}

	public int mTimeout = 5000;

	/**
	 * An inner, non-static class, so it reads mEvents, mStartTick and mTimeout of the enclosing
	 * manager at the time it runs.
	 */
	public class DumpTask extends MyAsyncTask<Void, Void, Void> {

		public final Context	mContext;

		public DumpTask( Context context ) {
			mContext = context;
		}

		@SuppressWarnings({"deprecation"})
		@Override
		public Void doInBackground(Void... params) {
			if( mContext == null ) {
				return null;
			}

			try {
				final long start = System.currentTimeMillis();

				// A null directory, which is also what a null context gives, stops the dump before
				// any file is touched.
				final File dir = StorageUtil.getInternalStorageAppFilesDirectoryAsFile(mContext);
				if (dir == null) {
					MyLog.t("dump error: media not mounted. [perf_log.txt]");
					return null;
				}
				final String filePath = dir.getAbsolutePath() + "/perf_log.txt";

				// 前ログを削除する
				File file = new File(filePath);
				if (file.exists()) {
					@SuppressWarnings("unused")
					boolean result = file.delete();
				}

				FileOutputStream out = null;
				try {
					out = new FileOutputStream(filePath);
					// The header is written first, then one row per item in the order the items
					// were added, all encoded as UTF-8.
					out.write(ItemBase.makeHeaderLine(mTimeout).getBytes("UTF-8"));

					for (ItemBase it : mEvents) {
						out.write(it.makeLine(mStartTick, mTimeout).getBytes("UTF-8"));
					}
					out.flush();
					out.close();
				} catch (Exception e) {
					MyLog.h(e.getMessage(), e);
					// On a write failure the stream is closed and the success log below is
					// skipped.
					if (out != null) { try { out.close(); } catch (Exception ignored) { } }
					return null;
				}

				final long elapsed = System.currentTimeMillis() - start;
				MyLog.n(" dumped [" + filePath + "]" + ", elapsed[" + elapsed + "ms]");
			} catch(Exception e) {
				MyLog.h(e.getMessage(), e);
			}
			return null;
		}
	}

	public					PerfLogManager() {
	}

	public void addEvent( String event ) {
		if( !mEnabled ) {
			return;
		}

		mEvents.add( new EventItem().setEventText( event ) );
	}

	public LogItem addLogItem(String title, String event) {
		if( !mEnabled ) {
			return null;
		}

		LogItem item = new LogItem();
		item.addTitle(title);
		item.addEvent( event );
		mEvents.add( item );

		return item;
	}

	public void	dump(Context context) {
		// Returns at once; the file is written on a background thread.
		new DumpTask(context).parallelExecute();
	}

	/**
	 * Calling setup again restarts the clock and discards all earlier events.
	 */
	public void setup(int timeoutMSec) {

		// パフォーマンスログ
		mStartTick = System.currentTimeMillis();
		mEnabled = true;
		mTimeout = timeoutMSec;

		mEvents = new ArrayList<>();
		mEvents.clear();
	}

	public void shutdown() {
		mEnabled = false;
		mEvents = null;
	}
}
