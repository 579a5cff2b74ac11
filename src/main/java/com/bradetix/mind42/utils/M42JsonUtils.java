/*
 * Converts between the server's JSON and the mind map models with one shared Jackson ObjectMapper.
 * parseJsonReponse first splits a response into code, error and a raw data tree, and the other
 * parse methods bind that data tree to model classes. parseMindmap also walks the loaded tree
 * through loadNode, which registers a controller for each node in M42Context and wires parent
 * links, so controller lookups by node id work afterwards. The serialize methods turn models,
 * delta lists and id lists back into JSON strings.
 */
package com.bradetix.mind42.utils;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bradetix.mind42.kernel.M42Context;
import com.bradetix.mind42.models.AccessTokenData;
import com.bradetix.mind42.models.M42JsonBaseResponse;
import com.bradetix.mind42.models.M42Mindmap;
import com.bradetix.mind42.models.M42MindmapGroup;
import com.bradetix.mind42.models.M42Node;
import com.bradetix.mind42.models.M42NodeController;
import com.bradetix.mind42.models.M42SessionDelta;
import com.bradetix.mind42.models.M42UserInfo;
import com.bradetix.mind42.models.delta.M42Delta;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class M42JsonUtils {
    /**
     * Created lazily by getObjectMapper, which every method here calls before using it.
     */
    private static ObjectMapper sObjectMapper = null;

    public static ObjectMapper getObjectMapper() {
        if (sObjectMapper == null) {
            // Create the mapper
            sObjectMapper = new ObjectMapper();
            // With this feature every non-ASCII character is written as a backslash-u escape, so
            // the output strings are pure ASCII.
            sObjectMapper.enable(JsonGenerator.Feature.ESCAPE_NON_ASCII);
        }

        return sObjectMapper;
    }

    public static AccessTokenData parseAccessToken(String jsonString) throws IOException {
        sObjectMapper = getObjectMapper();

        AccessTokenData accessTokenData = sObjectMapper.readValue(jsonString, AccessTokenData.class);

        return accessTokenData;
    }

    public static M42JsonBaseResponse parseJsonReponse(String jsonData) throws IOException {
        sObjectMapper = getObjectMapper();

        JsonNode node = sObjectMapper.readTree(jsonData);
        M42JsonBaseResponse mindmapResponseData = new M42JsonBaseResponse();

        // Extract response
        mindmapResponseData.code = node.get("code").intValue();
        mindmapResponseData.error = node.get("error").textValue();
        // data stays an unparsed tree and is null when the field is absent; the parse methods
        // below need it present.
        mindmapResponseData.data = node.get("data");

        return mindmapResponseData;
    }

    public static List<M42MindmapGroup> parseMindmapGroupList(M42JsonBaseResponse jsonData) throws IOException {
        sObjectMapper = getObjectMapper();

        // elements() walks the items of an array or the values of an object; a scalar data node
        // yields no elements and so an empty list.
        Iterator<JsonNode> iterator = jsonData.data.elements();
        List<M42MindmapGroup> groups = new ArrayList<M42MindmapGroup>();

        while (iterator.hasNext()) {
            JsonNode groupNode = iterator.next();

            if (groupNode != null) {
                M42MindmapGroup group = sObjectMapper.treeToValue(groupNode, M42MindmapGroup.class);
                groups.add(group);
            }
        }

        return groups;
    }

    public static List<M42Mindmap> parseMindmapList(M42JsonBaseResponse jsonData) throws IOException {
        sObjectMapper = getObjectMapper();

        Iterator<JsonNode> iterator = jsonData.data.elements();
        List<M42Mindmap> mindmaps = new ArrayList<M42Mindmap>();

        while (iterator.hasNext()) {
            JsonNode mindmapNode = iterator.next();

            if (mindmapNode != null) {
                M42Mindmap mindmap = sObjectMapper.treeToValue(mindmapNode, M42Mindmap.class);
                mindmaps.add(mindmap);
            }
        }

        return mindmaps;
    }

    public static M42Mindmap parseMindmap(M42JsonBaseResponse jsonData) throws IOException {
        sObjectMapper = getObjectMapper();

        M42Mindmap mindmap = sObjectMapper.treeToValue(jsonData.data, M42Mindmap.class);

        // Registering controllers here lets M42NodeUtils look nodes up by id as soon as the map is
        // parsed.
        loadNode(mindmap.root, true);

        return mindmap;
    }

    public static void loadNode(M42Node node, boolean isRoot) {
        M42Context context = M42Context.getInstance();

        // Each node gets a new controller, which loads its external data and is stored under the
        // node's id; the root's controller is also kept as rootController.
        M42NodeController controller = new M42NodeController(node);
        controller.loadExternalData();

        context.controllers.put(node.id, controller);

        if (isRoot) {
            context.rootController = controller;
        }

        int childrenSize = node.children.size();
        for (int i = 0; i < childrenSize; ++i) {
            M42Node child = node.children.get(i);

            // Parent links are set on the way down; M42NodeUtils.deleteNode uses node.parent to
            // detach a node.
            child.parent = node;
            loadNode(child, false);
        }
    }

    public static M42SessionDelta parseSessionDelta(M42JsonBaseResponse jsonData) throws IOException {
        sObjectMapper = getObjectMapper();

        return sObjectMapper.treeToValue(jsonData.data, M42SessionDelta.class);
    }

    public static String serializeMindmap(M42Mindmap mindmap) throws IOException {
        sObjectMapper = getObjectMapper();

        return sObjectMapper.writeValueAsString(mindmap);
    }

    public static String serializeNode(M42Node node) throws IOException {
        sObjectMapper = getObjectMapper();

        return sObjectMapper.writeValueAsString(node);
    }

    public static String serializeDeltas(List<M42Delta> deltas) throws IOException {
        sObjectMapper = getObjectMapper();

        // A list serializes to a JSON array of deltas in list order.
        return sObjectMapper.writeValueAsString(deltas);
    }

    public static M42UserInfo parseUserInfo(M42JsonBaseResponse jsonResponse) throws IOException {
        sObjectMapper = getObjectMapper();

        return sObjectMapper.treeToValue(jsonResponse.data, M42UserInfo.class);
    }

    public static String serializeUuids(List<String> uuids) throws IOException {
        sObjectMapper = getObjectMapper();

        return sObjectMapper.writeValueAsString(uuids);
    }
}
