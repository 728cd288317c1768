/*
 * Lists providers by code and display name; toString gives the code, which is empty for DEFAULT.
 */
package ro.soldetix.security;

public enum Provider2 {
	
		DEFAULT("","Default provider"),
		BC ("BC","Bouncy Castle provider");   
		                                         
		
	private String name;
    private String code; 
    Provider2(String s, String n){
		this.code = s;
		this.name = n;
	} 
    public String toString(){
		 return code ;
	}
    public String getProviderName (){
		return name;
	}
}
