    /**
     * Routes the timeline adapter's row events to this fragment's actions. A row tap first tries
     * the tapped URL. In a report-creation pane it then treats the tap as a plain status tap.
     * Otherwise it resolves the local account and shows the status menu. The other callbacks
     * forward straight to fragment helpers, and those given ListData do nothing when it has no
     * status.
     */
    private val onClickRowListener = object : MyRowAdapterForTimeline.OnRowClickListener {
        override fun onClickRow(account: AccountIdName, status: Status, data: ListData, singleTapUrl: String?, posInAdapter: Int) {
            // singleTapUrl が有効ならそれを優先処理する
            if (singleTapUrl?.isNotEmpty() == true) {
                // If the URL handler returns false, the tap falls through to the report check and
                // the menu below.
                if (_treatSingleTapUrl(singleTapUrl, status)) return
            }

            // 通報ダイアログの場合はメニューを出さずにシングルタップ扱いとする
            if (mPaneInfo?.type == PaneType.REPORT_CREATE) {
                // Report panes skip the menu, so a tap acts on the status directly.
                onClickStatus(account, status, data, posInAdapter)
                return
            }

            ListItemClickMenuManager(this@TimelineFragment)
                    .doIfLocalAccount(account, status, object : ListItemClickMenuManager.ILocalAccountInfoCallback {
                        override fun onLocalAccountInfo(localAccount: SavedAccount?) {
                            // The menu is opened from inside the callback, and localAccount is
                            // passed on even when it is null.
                            ListItemClickMenuManager(this@TimelineFragment).showStatusMenu(localAccount, status, data)
                        }
                    })
        }

        override fun onClickAccountIcon(data: ListData) {
            data.status?.let { _showAccountTimeline(AccountIdName(it), false) }
        }

        override fun onClickAttachedMedia(account: AccountIdName, status: Status, data: ListData?, idx: Int) {
            _treatAttachedMedia(account, status, data, idx)
        }

        override fun onClickHashtag(tag: Tag) {
            showHashtagMenu(tag)
        }

        override fun onClickUserName(account: AccountIdName) {
            showUserMenu(account)
        }

        override fun onClickDateText(data: ListData) {
            data.status?.let { TPUtil.showDialogForStatus(activity, it) }
        }

        override fun onLongClickDateText(status: Status) {
            TPUtil.shareStatusUrl(activity, status)
        }

        override fun onCheckChanged(data: ListData, checkedNow: Boolean) {
            onStatusSelectionChanged(data, checkedNow)
        }

        override fun onPollClick(status: Status?, choice: Int) {
            onPollClickSub(status, choice)
        }

        override fun onClickUrl(url: String, status: Status) {
            // The handler's result is ignored here, so unlike onClickRow there is no menu
            // fallback.
            _treatSingleTapUrl(url, status)
        }

    }
