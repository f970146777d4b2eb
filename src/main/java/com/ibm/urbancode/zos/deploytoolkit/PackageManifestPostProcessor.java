package com.ibm.urbancode.zos.deploytoolkit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * Puts back into the package manifest what the packagers leave out: the generic containers of the
 * generic shiplist, and the inputs blocks that ShipListPreprocessor took out of the shiplist.
 */
public class PackageManifestPostProcessor {

    private static final String MANIFEST_ENCODING = "IBM-1047";
    private static final String MANIFEST_NODE = "manifest";
    private static final String CONTAINER_NODE = "container";
    private static final String DELETE_ACTION_NODE = "deleted";
    private static final String RESOURCE_NODE = "resource";
    private static final String INPUTS_NODE = "inputs";
    /**
     * Names of sequential containers keep their case in keys; all others are upper-cased.
     */
    private static final String CONTAINER_TYPE_SEQUENTIAL_VALUE = "sequential";

    /**
     * Adds the generic containers of the generic shiplist to the manifest, then the inputs blocks.
     */
    public void merge4GenericResource(String manifestPath, String genericShiplistPath, String outputManifestPath,
        Map<String, LinkedList<XMLEvent>> inputsMap) throws Exception {
        merge(manifestPath, readContainers(genericShiplistPath), outputManifestPath, inputsMap);
    }

    /**
     * Puts each saved inputs block into the container or resource it belongs to.
     */
    public void merge4Inputs(String manifestPath, String outputManifestPath,
        Map<String, LinkedList<XMLEvent>> inputsMap) throws Exception {
        // With no containers, containersWritten starts true and only the inputs blocks change.
        merge(manifestPath, Collections.<XMLEvent> emptyList(), outputManifestPath, inputsMap);
    }

    /**
     * The containers of a shiplist that ShipListPreprocessor wrote in the platform's default
     * charset: every event inside its manifest element.
     */
    private List<XMLEvent> readContainers(String shiplistPath) throws Exception {
        List<XMLEvent> containerEvents = new ArrayList<XMLEvent>();
        Reader in = new FileReader(shiplistPath);
        try {
            XMLEventReader reader = newInputFactory().createXMLEventReader(in);
            // An end tag lowers depth before the test and a start tag raises it after, so the
            // manifest's own tags at depth 0 are dropped and everything inside, text included, is
            // kept. E.g. <manifest><container/></manifest> yields only the container's start and
            // end.
            int depth = 0;
            while (reader.hasNext()) {
                XMLEvent event = reader.nextEvent();
                if (event.isEndElement()) {
                    depth--;
                }
                if (depth > 0) {
                    containerEvents.add(event);
                }
                if (event.isStartElement()) {
                    depth++;
                }
            }
        }
        finally {
            in.close();
        }
        return containerEvents;
    }

    /**
     * Rewrites the manifest with the given containers added before its deleted section (or at its
     * end) and each saved inputs block at the end of the element it belongs to, in place of an
     * inputs block the element had.
     */
    private void merge(String manifestPath, List<XMLEvent> containers, String outputManifestPath,
        Map<String, LinkedList<XMLEvent>> inputsMap) throws Exception {
        // Written to memory first and to the file only after the input is closed, so the output
        // path may be the manifest path itself.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XMLEventWriter writer = XMLOutputFactory.newInstance()
            .createXMLEventWriter(new OutputStreamWriter(out, MANIFEST_ENCODING));
        Reader in = new InputStreamReader(new FileInputStream(manifestPath), MANIFEST_ENCODING);
        try {
            XMLEventReader reader = newInputFactory().createXMLEventReader(in);
            // The keys are made as ShipListPreprocessor makes them: the container name, upper-cased
            // unless the container is sequential, and that name + separator + the member name. The
            // deleted section takes no inputs, so its elements get the key "".
            Deque<String> keys = new ArrayDeque<String>();
            String containerKey = null;
            boolean inDeleted = false;
            boolean containersWritten = containers.isEmpty();
            int depth = 0;
            int skippedDepth = 0;
            while (reader.hasNext()) {
                XMLEvent event = reader.nextEvent();
                // Inside a replaced inputs block: nested tags are counted, and the block's own end
                // tag brings the count to 0 and is dropped too.
                if (skippedDepth > 0) {
                    skippedDepth += event.isStartElement() ? 1 : event.isEndElement() ? -1 : 0;
                    continue;
                }
                if (event.isStartDocument()) {
                    // The declaration is rewritten to IBM-1047 to match the writer, whatever the
                    // input declared.
                    writer.add(XMLEventFactory.newInstance().createStartDocument(MANIFEST_ENCODING, "1.0"));
                    continue;
                }
                if (event.isStartElement()) {
                    StartElement element = event.asStartElement();
                    String nodeName = element.getName().getLocalPart();
                    // Depth 1 is a child of manifest; the containers go just before the deleted
                    // start tag.
                    if (depth == 1 && DELETE_ACTION_NODE.equals(nodeName)) {
                        inDeleted = true;
                        if (!containersWritten) {
                            addAll(writer, containers);
                            containersWritten = true;
                        }
                    }
                    depth++;
                    if (CONTAINER_NODE.equals(nodeName)) {
                        String name = getAttributeValue(element, "name");
                        containerKey = CONTAINER_TYPE_SEQUENTIAL_VALUE.equals(getAttributeValue(element, "type")) ? name
                            : name.toUpperCase();
                        keys.push(inDeleted ? "" : containerKey);
                    }
                    else if (RESOURCE_NODE.equals(nodeName)) {
                        // Uses the key of the enclosing container, e.g. container A.LOAD and
                        // member MEM1 give A.LOAD/MEM1 where the separator is /.
                        keys.push(inDeleted ? "" : containerKey + File.separator + getAttributeValue(element, "name"));
                    }
                    else if (INPUTS_NODE.equals(nodeName) && !keys.isEmpty() && inputsMap.containsKey(keys.peek())) {
                        skippedDepth = 1;
                        depth--;
                        continue;
                    }
                }
                else if (event.isEndElement()) {
                    String nodeName = event.asEndElement().getName().getLocalPart();
                    depth--;
                    if (CONTAINER_NODE.equals(nodeName) || RESOURCE_NODE.equals(nodeName)) {
                        // Written before the element's end tag, so the saved block becomes its
                        // last child. Each pop pairs with the push at the start tag.
                        LinkedList<XMLEvent> inputs = inputsMap.get(keys.pop());
                        if (inputs != null) {
                            addAll(writer, inputs);
                        }
                    }
                    else if (DELETE_ACTION_NODE.equals(nodeName) && depth == 1) {
                        inDeleted = false;
                    }
                    else if (MANIFEST_NODE.equals(nodeName) && !containersWritten) {
                        addAll(writer, containers);
                        containersWritten = true;
                    }
                }
                writer.add(event);
            }
            writer.flush();
            writer.close();
        }
        finally {
            in.close();
        }
        Files.write(Paths.get(outputManifestPath), out.toByteArray());
    }

    private static void addAll(XMLEventWriter writer, List<XMLEvent> events) throws Exception {
        for (XMLEvent event : events) {
            writer.add(event);
        }
    }

    private static XMLInputFactory newInputFactory() {
        XMLInputFactory inputFactory = XMLInputFactory.newInstance();
        // Do not resolve external entities
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        return inputFactory;
    }

    private static String getAttributeValue(StartElement element, String attributeName) {
        @SuppressWarnings("unchecked")
        Iterator<Attribute> it = element.getAttributes();
        while (it.hasNext()) {
            Attribute attr = it.next();
            // Attribute names match trimmed and in any case, and the value is returned trimmed;
            // null when absent.
            if (attr.getName().getLocalPart().trim().equalsIgnoreCase(attributeName)) {
                return attr.getValue().trim();
            }
        }
        return null;
    }
}
