package com.jaldemex.casacam;

/**
 * Only keeps the adapter passed in; it has no behaviour.
 */
class MainActivity$DeviceListAdapter$3 {
    final MainActivity.DeviceListAdapter adapter;

    MainActivity$DeviceListAdapter$3(MainActivity.DeviceListAdapter deviceListAdapter) {
        this.adapter = deviceListAdapter;
    }
}
