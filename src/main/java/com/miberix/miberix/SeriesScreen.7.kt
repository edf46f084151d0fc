package com.miberix.miberix
