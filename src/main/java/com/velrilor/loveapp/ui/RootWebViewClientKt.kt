package com.velrilor.loveapp.ui

const val SENT_EVENT_KEY = "sent_event"
