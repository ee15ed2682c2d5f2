package com.zenratia.ui.fragments;
