package com.baidu.carlife.mixing;

parcelable MusicInfo;
