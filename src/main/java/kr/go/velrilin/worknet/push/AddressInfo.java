package kr.go.velrilin.worknet.push;

public class AddressInfo {

    // Address
    private String address;
    // Address Type
    private String addressType;

    /**
     * constructor
     */
    public AddressInfo(String address) {
        this.setAddress(address);
        this.initAddressType();
    }

    /**
     * @return the address
     */
    public String getAddress() {

        if (address == null) {
            address = "";
        }

        return address;
    }

    /**
     * @param address the address to set
     */
    private void setAddress(String address) {
        this.address = address;
    }

    /**
     * @return the addressType
     */
    public String getAddressType() {

        if (addressType == null) {
            addressType = "ADR";
        }

        return addressType;
    }

    /**
     * initializing the address type
     */
    private void initAddressType() {

        this.addressType = "ADR";
    }
}
