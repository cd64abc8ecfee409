/*
 * The server answer that carries the project list, beside the error inherited from DaoResponse.
 */
package pl.sybebex.floorplans.network.dao.model;

import java.util.ArrayList;

import pl.sybebex.floorplans.network.dao.DaoResponse;

public class ProjectsResponse extends DaoResponse {

    private ArrayList<Project> projects;

    public ArrayList<Project> getProjects() {
        return projects;
    }
}
