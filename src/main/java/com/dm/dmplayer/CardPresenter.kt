package com.dm.dmplayer

import com.dm.dmplayer.presenter.MovieCardPresenter

// The ImageCardView card presenter used by the browse, search and details rows
typealias CardPresenter = MovieCardPresenter
