package eup.com.liquortest.model;

/**
 * The company that logged in, as LoginCust answers it.
 */
public class LoginResult {
    public String Cust_ID;
    public String Cust_Name;
    /**
     * CheckInOut sends Team_ID with Cust_ID when checking in or out.
     */
    public String Team_ID;
    public String Cust_Options;
}
