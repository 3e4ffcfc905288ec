package com.sysatra.feature.wishlist.domain
