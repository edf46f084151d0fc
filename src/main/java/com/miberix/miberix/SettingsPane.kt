package com.miberix.miberix

// Pane state for master-detail navigation
enum class SettingsPane { MENU, DETAIL }
