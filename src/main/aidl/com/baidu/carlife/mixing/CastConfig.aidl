package com.baidu.carlife.mixing;

parcelable CastConfig;
