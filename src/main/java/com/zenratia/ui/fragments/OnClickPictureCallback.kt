/*
 * Forwards a picture tap, with the tapped index, attachment and full list, to the listener's
 * fragment, which opens the image or movie.
 */
package com.zenratia.ui.fragments

import com.miderix.mastodon4j.api.entity.Attachment

// 画像タップ時：画像/動画を開く
internal class OnClickPictureCallback(private val listener: TimelineRowClickListener) : FragmentUtil.OnShowPictureListener {
	override fun openMovieUrlByJudgeResult(index: Int, attachment: Attachment?, list: List<Attachment>?) {
		listener.fragment.openImageOrMovieUrl(index, attachment, list)
	}
}
