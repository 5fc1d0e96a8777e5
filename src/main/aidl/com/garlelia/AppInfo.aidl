package com.garlelia;

parcelable AppInfo;
