package com.rennolia.rivet.provider
