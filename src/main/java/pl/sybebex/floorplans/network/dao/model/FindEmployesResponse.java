package pl.sybebex.floorplans.network.dao.model;

import pl.sybebex.floorplans.network.dao.DaoResponse;

public class FindEmployesResponse extends DaoResponse {

    private FindEmployeesItem[] employees;

    public FindEmployeesItem[] getEmployees() {
        return employees;
    }

    public void setEmployees(FindEmployeesItem[] employees) {
        this.employees = employees;
    }

}
