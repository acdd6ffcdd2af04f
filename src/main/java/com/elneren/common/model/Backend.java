/*
 * Carries the same cube data as App, field for field: radio address, serial number, last ping,
 * house and rooms, with a room lookup by id.
 */
package com.elneren.common.model;

import java.util.List;

public class Backend {

    private int rfAddress;

    private String serialNumber;

    private CubeLastPing cubeLastPing;

    private House house;

    private List<Room> rooms;

    public int getRfAddress() {
        return rfAddress;
    }

    public void setRfAddress(int rfAddress) {
        this.rfAddress = rfAddress;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public CubeLastPing getCubeLastPing() {
        return cubeLastPing;
    }

    public void setCubeLastPing(CubeLastPing cubeLastPing) {
        this.cubeLastPing = cubeLastPing;
    }

    public House getHouse() {
        return house;
    }

    public void setHouse(House house) {
        this.house = house;
    }

    public List<Room> getRooms() {
        return rooms;
    }

    public void setRooms(List<Room> rooms) {
        this.rooms = rooms;
    }

    /**
     * Adds to the list stored by setRooms, so a modifiable list must be set before this is called.
     */
    public void addTestRoom(Room room) {
        this.rooms.add(room);
    }

    /**
     * Walks rooms in order and returns the first one whose id equals roomId; it returns null when
     * no room matches, so callers must check.
     */
    public Room getRoomById(int roomId) {

        for (Room room : rooms) {
            if (room.getId() == roomId) {
                return room;
            }
        }

        return null;
    }

}
