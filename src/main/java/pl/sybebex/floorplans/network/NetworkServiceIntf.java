/*
 * Retrofit interface that describes the server's JSON endpoints as synchronous Java methods. Each
 * annotation gives the HTTP method and path, each @Query parameter becomes a URL query parameter,
 * and each return type is the object the response is converted into. All methods declare
 * DefaultException, and because they block they must be called off the main thread.
 */
package pl.sybebex.floorplans.network;

import pl.sybebex.floorplans.network.dao.DaoResponse;
import pl.sybebex.floorplans.network.dao.errors.DefaultException;
import pl.sybebex.floorplans.network.dao.model.AppBg;
import pl.sybebex.floorplans.network.dao.model.BenefitCategoriesResponseV2;
import pl.sybebex.floorplans.network.dao.model.BenefitResponse;
import pl.sybebex.floorplans.network.dao.model.FindEmployesResponse;
import pl.sybebex.floorplans.network.dao.model.FindPrintersResponse;
import pl.sybebex.floorplans.network.dao.model.FreeParkResponse;
import pl.sybebex.floorplans.network.dao.model.MessagesCnt;
import pl.sybebex.floorplans.network.dao.model.MessagesCols;
import pl.sybebex.floorplans.network.dao.model.MessagesListResp;
import pl.sybebex.floorplans.network.dao.model.NewsDetailsItem;
import pl.sybebex.floorplans.network.dao.model.NewsListItemsResponse;
import pl.sybebex.floorplans.network.dao.model.NewsResponseV2;
import pl.sybebex.floorplans.network.dao.model.ProjectsResponse;
import pl.sybebex.floorplans.network.dao.model.RoomsResponse;
import pl.sybebex.floorplans.network.dao.model.UserInfoResponse;

import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public interface NetworkServiceIntf {

    /**
     * getRooms and getParking share RoomsResponse, so one model serves both the room list and the
     * parking list.
     */
    @GET("/getRooms.json")
    RoomsResponse getRooms() throws DefaultException;
    
    @GET("/getParking.json")
    RoomsResponse getParking() throws DefaultException;
    
    @GET("/findEmployees.json")
    FindEmployesResponse findEmployees(@Query("q") String query) throws DefaultException;
    
    /**
     * Paging is by startIndex and offset query values, for example startIndex 0 with offset 20 for
     * the first page.
     */
    @GET("/getMessages.json")
    MessagesListResp getMessages(@Query("startIndex") int startIndex, @Query("offset") int offset) throws DefaultException;
    
    /**
     * This is the only endpoint with a request body: the MessagesCols object is serialized by the
     * configured converter.
     */
    @POST("/updateMessageStatus.json")
    DaoResponse updateMessageStatus(@Body MessagesCols msgCol) throws DefaultException;
    
    @GET("/getAppBg.json")
    AppBg getAppBg() throws DefaultException;

    @GET("/getMessagesCnt.json")
    MessagesCnt getMessagesCnt() throws DefaultException;
    
    /**
     * The boolean is sent as the text true or false in the manual query parameter.
     */
    @GET("/getFreeParkV2.json")
    FreeParkResponse getFreeParkingV2(@Query("manual") boolean manual) throws DefaultException;
    
    @GET("/getUserDataV2.json")
    UserInfoResponse getUserData() throws DefaultException;
    
    /**
     * The tab number selects which news tab the server returns.
     */
    @GET("/getNewsV2.json")
    NewsResponseV2 getNewsV2(@Query("tab") int tab) throws DefaultException;
    
    /**
     * Combines tab selection with the same startIndex and offset paging as getMessages, plus a
     * debug flag sent to the server.
     */
    @GET("/getNewsList.json")
    NewsListItemsResponse getNewsListItems(@Query("tab") int tab, @Query("startIndex") int startIndex, @Query("offset") int offset, @Query("debug") boolean debug) throws DefaultException;
    
    @GET("/getNewsDetails.json")
    NewsDetailsItem getNewsDetailsItem(@Query("id") String id, @Query("site") String site, @Query("debug") boolean debug) throws DefaultException;

    /**
     * The tab argument is sent under the query name "type", not "tab" as in the other news calls.
     */
    @GET("/getSearchNews.json")
    NewsListItemsResponse findNews(@Query("type") int tab, @Query("startIndex") int startIndex, @Query("offset") int offset, @Query("q") String searchText, @Query("debug") boolean debug) throws DefaultException;
    
    @GET("/getBenefitCategoryV2.json")
    BenefitCategoriesResponseV2 getBenefitCategoriesV2() throws DefaultException;

    /**
     * The catId argument is a category id, presumably one taken from getBenefitCategoriesV2.
     */
    @GET("/getBenefitV2.json")
    BenefitResponse getBenefits(@Query("catId") int catId) throws DefaultException;
    
    @GET("/findBenefitV2.json")
    BenefitResponse findBenefitV2(@Query("q") String query) throws DefaultException;
    
    @GET("/getProjects.json")
    ProjectsResponse getProjects(@Query("system") String system, @Query("sdk") String sdk) throws DefaultException;
    
    /**
     * All registration data travels as query parameters even though the method is POST.
     */
    @POST("/storeRegId.json")
    DaoResponse storeRegId(@Query("regId") String regId, @Query("devId") String devId, 
            @Query("devType") String devType, @Query("osVer") String osVer, @Query("appVer") String appVer) throws DefaultException;
    
    /**
     * Removes a registration by the same regId and devId pair that storeRegId sent.
     */
    @POST("/deleteRegId.json")
    DaoResponse deleteRegId(@Query("regId") String regId, @Query("devId") String devId) throws DefaultException;
    
    @GET("/findPrintRooms.json")
    FindPrintersResponse findPrinters(@Query("from") String from, @Query("type") String type) throws DefaultException;
    
    /**
     * Both recording calls use GET, so their parameters, including the review text, appear in the
     * URL.
     */
    @GET("/saveAppDownload.json")
    DaoResponse saveAppDownload(@Query("system") String system, @Query("projectId") int projectId) throws DefaultException;
    
    @GET("/saveAppReview.json")
    DaoResponse saveAppReview(@Query("system") String system, @Query("projectId") int projectId, @Query("points") int points, @Query("review") String review) throws DefaultException;

}
