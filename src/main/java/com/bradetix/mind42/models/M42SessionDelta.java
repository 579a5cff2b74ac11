/*
 * Holds one session update: a revision id, a list of user strings, deltas and a refresh value.
 */
package com.bradetix.mind42.models;

import com.bradetix.mind42.models.delta.M42Delta;

import java.util.List;

public class M42SessionDelta {
    public String revisionId;
    public List<String> users;

    public List<M42Delta> deltas;

    public String refresh;
}
