package com.bratelix.android.gtmlib.dataworld;
