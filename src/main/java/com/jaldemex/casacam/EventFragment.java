package com.jaldemex.casacam;

/**
 * The new-style event list: the same list as EventFragmentOld.
 */
public class EventFragment extends EventFragmentOld {
}
