/*
 * A single shared listener whose movie-open callback does nothing, for callers that need an
 * OnShowPictureListener but no action.
 */
package com.zenratia.ui.compose

import com.zenratia.ui.fragments.FragmentUtil
import com.miderix.mastodon4j.api.entity.Attachment

// by Kotlinのobjectなので常にひとつだけ作られる
object NoopOnShowPictureListener: FragmentUtil.OnShowPictureListener {
    override fun openMovieUrlByJudgeResult(
        serviceType: Int,
        status: Attachment,
        pictures: List<Attachment>
    ) {
        // pass
    }
}
