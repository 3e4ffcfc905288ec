package com.sysatra.app.wxapi
