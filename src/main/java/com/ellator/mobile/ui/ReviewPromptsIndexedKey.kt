package com.ellator.mobile.ui
