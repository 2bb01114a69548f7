/*
 * Answers partner searches and writes partners. Reads that must succeed go through
 * PartnerRepository, while writes and nullable reads go straight to a Database instance.
 * getPartners picks a source list, narrows it in applyFilters, then sorts and slices it in
 * applyPageable. Create and update write first and then re-read the partner by its pid, so the
 * caller gets the stored state.
 */
package de.ei.eas2.db;

import de.ei.eas2.api.v2.partner.PartnerSearchRequest;
import de.ei.eas2.api.v2.rest.Order;
import de.ei.eas2.api.v2.rest.Pageable;
import de.ei.eas2.api.v2.rest.Sort;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class PartnerService {

    /**
     * Page size used only when no Pageable is given; a given Pageable always supplies its own
     * size.
     */
    public static final int DEFAULT_PAGE_SIZE = 200;

    private final PartnerRepository partnerRepository;

    private final Database db = new Database();

    public PartnerService(@Nonnull final PartnerRepository partnerRepository) {
        this.partnerRepository = partnerRepository;
    }

    public void deletePartner(@Nonnull final String pid) throws SQLException {
        // A missing pid throws PartnerDoesNotExistException here, before any delete. The partner's
        // current version is what delPartner receives.
        final Partner p = partnerRepository.requiredPartner(pid);
        db.delPartner(pid, p.getVersion());
    }

    /**
     * A non-blank id wins over the customer number. With id "P1" and customer number "C9", the
     * exact lookup finds P1, then applyFilters drops it unless its custNo is "C9", giving an empty
     * list.
     */
    public List<Partner> getPartners(@Nonnull final PartnerSearchRequest searchRequest, @Nullable final Pageable pageable) {
        List<Partner> partners;
        if (StringUtils.isNotBlank(searchRequest.getId())) {
            partners = new ArrayList<>();
            partners.add(partnerRepository.requiredPartner(searchRequest.getId()));
        } else if (StringUtils.isNotBlank(searchRequest.getCustomerNumber())) {
            partners = partnerRepository.getPartnersByCustomerNumber(searchRequest.getCustomerNumber());
        } else {
            partners = partnerRepository.getPartners();
        }
        partners = applyFilters(searchRequest, partners);
        return applyPageable(pageable, partners);
    }

    @Nonnull
    public Partner getPartnerRequired(@Nonnull final String pid) {
        return partnerRepository.requiredPartner(pid);
    }

    /**
     * Unlike getPartnerRequired, a missing partner gives null instead of an exception.
     */
    @Nullable
    public Partner getPartner(@Nonnull final String pid) {
        return db.getPartner(pid);
    }

    @Nullable
    public Partner createPartner(final Partner partner) throws SQLException {
        db.addPartner(partner);
        return db.getPartner(partner.getPid());
    }

    @Nullable
    public Partner updatePartner(final Partner partner) throws SQLException {
        db.updPartner(partner);
        return db.getPartner(partner.getPid());
    }

    @Nonnull
    private List<Partner> applyFilters(
            @Nonnull final PartnerSearchRequest searchRequest,
            @Nonnull final List<Partner> partners
    ) {
        // Customer numbers must match exactly, while the id is a case-insensitive substring test,
        // so id "ab" keeps pid "XABY". A blank criterion lets every partner through its filter.
        return partners.stream()
                .filter(partner -> {
                    if (StringUtils.isBlank(searchRequest.getCustomerNumber())) {
                        return true;
                    }
                    return Objects.equals(partner.getCustNo(), searchRequest.getCustomerNumber());
                })
                .filter(partner -> {
                    if (StringUtils.isBlank(searchRequest.getId())) {
                        return true;
                    }
                    return partner.getPid().toLowerCase().contains(searchRequest.getId().toLowerCase());
                })
                .toList();
    }

    @Nonnull
    private List<Partner> applyPageable(final Pageable pageable, List<Partner> partners) {
        // Sorting happens only when a Pageable is given and reports a sort; otherwise the list
        // keeps the order of its source.
        if (Objects.nonNull(pageable) && pageable.getSort().isSorted()) {
            partners = partners.stream()
                    .sorted(getComparator(pageable.getSort()))
                    .collect(Collectors.toList());
        }
        // Math.toIntExact throws ArithmeticException if the offset does not fit in an int.
        int start = Optional.ofNullable(pageable).map(Pageable::getOffset).map(Math::toIntExact).orElse(0);
        int pageSize = Optional.ofNullable(pageable).map(Pageable::getSize).orElse(DEFAULT_PAGE_SIZE);
        // With offset 400, size 200 and 450 partners, end = min(600, 450) = 450, so the page holds
        // items 400 to 449. With offset 500, end is 450 and the start is clamped to 450.
        int end = Math.min((start + pageSize), partners.size());

        // an offset past the end yields an empty page
        return partners.subList(Math.min(start, end), end);
    }

    /**
     * Chains one comparator per sort order, with the first order as the primary key. Each field
     * puts nulls first. Any property other than id, description or customerNumber throws
     * IllegalArgumentException.
     */
    private Comparator<Partner> getComparator(@Nonnull final Sort sort) {
        Comparator<Partner> comparator = null;

        for (Order order : sort.getOrders()) {
            Comparator<Partner> fieldComparator;

            switch (order.getProperty()) {
                case "id":
                    fieldComparator = Comparator.comparing(Partner::getPid, Comparator.nullsFirst(Comparator.naturalOrder()));
                    break;
                case "description":
                    fieldComparator = Comparator.comparing(Partner::getDescr, Comparator.nullsFirst(Comparator.naturalOrder()));
                    break;
                case "customerNumber":
                    fieldComparator = Comparator.comparing(Partner::getCustNo, Comparator.nullsFirst(Comparator.naturalOrder()));
                    break;
                default:
                    throw new IllegalArgumentException("Unknown sort property: " + order.getProperty());
            }

            if (order.isDescending()) {
                // reversed() flips the null handling too, so descending sorts place null values
                // last.
                fieldComparator = fieldComparator.reversed();
            }
            // Sorting by customerNumber ascending and then id descending groups partners by
            // customer number and breaks ties by pid, highest first.
            comparator = (comparator == null) ? fieldComparator : comparator.thenComparing(fieldComparator);
        }

        return comparator;
    }

}
