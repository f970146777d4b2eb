/*
 * Holds one manifest in memory: type, version and time zone, plus a general container list and one
 * list each for created, updated and deleted containers. The list getters hand out the live lists
 * and the setters swap in a caller's list, so changes made through either are seen by every holder
 * of the manifest. The cumulative writer relies on the setters to install its merged lists. All
 * lists start empty, so their iterators are usable unless a setter passes null.
 */
package com.ibm.team.enterprise.automation.manifest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public class Manifest {
	private String type;
	private String version;
	private String timeZone;
	private List<Container> containers = new ArrayList<Container>();
	private List<Container> createdContainers = new ArrayList<Container>();
	private List<Container> updatedContainers = new ArrayList<Container>();
	private List<Container> deletedContainers = new ArrayList<Container>();

    public String getType() {
    	return type;
    }
    
    public void setType(String type) {
    	this.type = type;
    }
    
    /**
     * Records the JVM's default time zone ID; any exception there prints its stack trace and ends
     * the whole process with exit status 8.
     */
    public void setTimeZone() {
    	try {
    		timeZone = TimeZone.getDefault().getID();
         } catch (Exception e) {
        	e.printStackTrace();
    		System.exit(8);
    	 }
    }
    
    public void setTimeZone(String timeZone) {
    	this.timeZone = timeZone;
    }

    public String getTimeZone() {
    	return timeZone;
    }
    
    public String getVersion() {
    	return version;
    }
    
    public void setVersion(String version) {
    	this.version = version;
    }
    
    public boolean addContainer(Container c) {
    	return containers.add(c);
    }
    
    /**
     * Removes the first element equal to c and reports whether one was found; equality is whatever
     * Container defines.
     */
    public boolean removeContainer(Container c) {
    	return containers.remove(c);
    }    
    
    public Iterator <Container> getContainersIterator() {
    	return containers.iterator();
    }

    public Iterator <Container> getCreatedContainersIterator() {
    	return createdContainers.iterator();
    }

    public Iterator <Container> getUpdatedContainersIterator() {
    	return updatedContainers.iterator();
    }

    public Iterator <Container> getDeletedContainersIterator() {
    	return deletedContainers.iterator();
    }

    public boolean addCreatedContainer(Container c) {
    	return createdContainers.add(c);
    }
    
    public boolean removeCreatedContainer(Container c) {
    	return createdContainers.remove(c);
    }    

    public boolean addUpdatedContainer(Container c) {
    	return updatedContainers.add(c);
    }
    
    public boolean removeUpdatedContainer(Container c) {
    	return updatedContainers.remove(c);
    }    
    
    public boolean addDeletedContainer(Container c) {
    	return deletedContainers.add(c);
    }
    
    public boolean removeDeletedContainer(Container c) {
    	return deletedContainers.remove(c);
    }    

    /**
     * Returns the most recently appended container; on an empty list get(-1) throws
     * IndexOutOfBoundsException, so a container must have been added first.
     */
    public Container getLastCreatedContainer() {
    	return createdContainers.get(createdContainers.size() - 1);
    }
    
    public Container getLastUpdatedContainer() {
    	return updatedContainers.get(updatedContainers.size() - 1);
    }
 
    public Container getLastDeletedContainer() {
    	return deletedContainers.get(deletedContainers.size() - 1);
    }
 
    public Container getLastContainer() {
    	return containers.get(containers.size() - 1);
    }
 
    public List <Container> getContainers() {
    	return containers;
    }
    
    public List <Container> getCreatedContainers() {
    	return createdContainers;
    }

    public List <Container> getUpdatedContainers() {
    	return updatedContainers;
    }

    public List <Container> getDeletedContainers() {
    	return deletedContainers;
    } 

    public void setContainers (List <Container> containers) {
    	this.containers = containers;
    }
    
    public void setCreatedContainers (List <Container> createdContainers) {
    	this.createdContainers = createdContainers;
    }

    public void setUpdatedContainers (List <Container> updatedContainers) {
    	this.updatedContainers = updatedContainers;
    }

    public void setDeletedContainers (List <Container> deletedContainers) {
    	this.deletedContainers = deletedContainers;
    }
    
}
