/*
 * Picks partner certificates for encryption, signing, signature checking and decryption, choosing
 * by the private-key flag and the toUseFrom timestamp. The single-choice lookups return the cert
 * with the latest toUseFrom that is already in effect. The list lookups put certs in effect first
 * (newest first), then future ones (soonest first), then undated ones. Signing and decryption fall
 * back to one or two global default aliases, read through a static getter that is built from
 * Database on first use unless one was set.
 */
package de.ei.eas2.crypt;

import de.ei.eas2.db.Database;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.PartnerCert;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

public class CertService {

    /**
     * Maps a slot number (1 for primary, 2 for secondary) to a global default key alias; stays
     * null until set or first used.
     */
    private static Function<Integer, String> globalDefaultCertAliasGetter = null;

    /**
     * Replaces the alias source for all later signature and decryption fallbacks; passing null
     * makes the next lookup build the Database-backed getter again.
     */
    public static void setGlobalDefaultCertAliasGetter(Function<Integer, String> globalDefaultCertAliasGetter) {
        CertService.globalDefaultCertAliasGetter = globalDefaultCertAliasGetter;
    }

    /**
     * Builds the Database-backed getter on first use and caches it in the static field for later
     * calls.
     */
    private static Function<Integer, String> getGlobalDefaultCertAliasGetter() {
        if (globalDefaultCertAliasGetter == null) {
            Database database = new Database();
            globalDefaultCertAliasGetter = slot -> database.getGlobalDefaultCertAlias(slot);
        }
        return globalDefaultCertAliasGetter;
    }

    /**
     * Returns null both for a null partner and when no public cert is in effect yet.
     */
    public static String getEncryptionCertificateAlias(Partner partner) {
        if (partner == null) {
            return null;
        }

        return getEncryptionPartnerCert(partner.getPartnerCerts()).map(PartnerCert::getKeyAlias).orElse(null);
    }

    /**
     * Among non-private certs whose toUseFrom is strictly before now, takes the one with the
     * latest toUseFrom; e.g. certs dated last year and last month give the last-month one, while
     * undated or future certs are never chosen. Empty Optional if none qualifies.
     */
    public static Optional<PartnerCert> getEncryptionPartnerCert(List<PartnerCert> partnerCerts) {
        final Timestamp now = new Timestamp(System.currentTimeMillis());
        return partnerCerts
                .stream()
                .filter(partnerCert -> !partnerCert.isPrivateKey())
                .filter(partnerCert -> partnerCert.getToUseFrom() != null)
                .filter(partnerCert -> partnerCert.getToUseFrom().before(now))
                .max(Comparator.comparing(PartnerCert::getToUseFrom));
    }

    /**
     * Unlike the encryption lookup, a null partner is treated as having no certs, so the global
     * default fallback still applies.
     */
    public static String getSignatureCertificateAlias(Partner partner) {
        return getSignaturePartnerCert(
                partner == null ? Collections.emptyList() : partner.getPartnerCerts()
        ).map(PartnerCert::getKeyAlias)
                .orElse(null);
    }


    /**
     * Same choice as for encryption but over private-key certs; when none qualifies, or() supplies
     * the primary global default, so an empty result means neither exists.
     */
    public static Optional<PartnerCert> getSignaturePartnerCert(List<PartnerCert> partnerCerts) {
        final Timestamp now = new Timestamp(System.currentTimeMillis());
        return partnerCerts
                .stream()
                .filter(PartnerCert::isPrivateKey)
                .filter(partnerCert -> partnerCert.getToUseFrom() != null)
                .filter(partnerCert -> partnerCert.getToUseFrom().before(now))
                .max(Comparator.comparing(PartnerCert::getToUseFrom))
                .or(CertService::getPrimaryGlobalDefaultPartnerCert);
    }


    /**
     * Slot 1 alias; null or blank means no default. The returned cert only carries the alias and
     * flags, with no toUseFrom.
     */
    private static Optional<PartnerCert> getPrimaryGlobalDefaultPartnerCert() {
        String alias = getGlobalDefaultCertAliasGetter().apply(1);

        if (alias == null || alias.isBlank()) {
            return Optional.empty();
        }

        return Optional.of(getPartnerCertForGlobalDefaultCert(alias, true));
    }

    /**
     * Slot 2 alias, built the same way but flagged as non-primary.
     */
    private static Optional<PartnerCert> getSecondaryGlobalDefaultPartnerCert() {
        String alias = getGlobalDefaultCertAliasGetter().apply(2);

        if (alias == null || alias.isBlank()) {
            return Optional.empty();
        }

        return Optional.of(getPartnerCertForGlobalDefaultCert(alias, false));
    }

    /**
     * Gives zero, one or two global defaults, primary first.
     */
    private static List<PartnerCert> getGlobalDefaultPartnerCerts() {
        List<PartnerCert> partnerCerts = new ArrayList<>();

        getPrimaryGlobalDefaultPartnerCert().ifPresent(partnerCerts::add);
        getSecondaryGlobalDefaultPartnerCert().ifPresent(addSecondaryPartnerCertIfDifferentFromPrimary(partnerCerts));

        return partnerCerts;
    }

    /**
     * With no primary, the secondary is added alone; otherwise it is added only if its alias
     * differs from the first entry. E.g. slot 1 "a" and slot 2 "a" give ["a"], slot 2 "b" gives
     * ["a", "b"].
     */
    private static Consumer<PartnerCert> addSecondaryPartnerCertIfDifferentFromPrimary(List<PartnerCert> partnerCerts) {
        return partnerCert -> {
            if (partnerCerts.isEmpty()) {
                partnerCerts.add(partnerCert);
            } else if (!partnerCerts.get(0).getKeyAlias().equals(partnerCert.getKeyAlias())) {
                partnerCerts.add(partnerCert);
            }
        };
    }

    /**
     * Flagged as private key so it passes isPrivateKey filters; the global and primary flags let
     * Decrypter log which default it is trying.
     */
    private static PartnerCert getPartnerCertForGlobalDefaultCert(String alias, boolean primary) {
        PartnerCert partnerCert = new PartnerCert();
        partnerCert.setKeyAlias(alias);
        partnerCert.setPrivateKey(true);
        partnerCert.setGlobal(true);
        partnerCert.setPrimary(primary);

        return partnerCert;
    }

    /**
     * A null partner gives a new, mutable empty list.
     */
    public static List<String> getVerifySignatureCertificateAliases(Partner partner) {
        if (partner == null) {
            return new ArrayList<>();
        }

        return getVerifySignatureCertificateAliases(partner.getPartnerCerts());
    }

    /**
     * Aliases of public certs in three groups. E.g. at noon, certs dated 11:00, 09:00, 13:00 and
     * one undated come out as 11:00, 09:00, 13:00, undated. No global defaults are added here.
     */
    private static List<String> getVerifySignatureCertificateAliases(List<PartnerCert> partnerCerts) {
        final Timestamp now = Timestamp.from(Instant.now());

        List<String> filteredAndSorted = new ArrayList<>();

        filteredAndSorted.addAll(getWithToUseFromDateBeforeNow(partnerCerts, partnerCert -> !partnerCert.isPrivateKey(), now));
        filteredAndSorted.addAll(getWithToUseFromDateAfterNow(partnerCerts, partnerCert -> !partnerCert.isPrivateKey(), now));
        filteredAndSorted.addAll(getWithoutToUseFromDate(partnerCerts, partnerCert -> !partnerCert.isPrivateKey()));

        return filteredAndSorted;
    }

    /**
     * Same order as the alias variant but returns the PartnerCert objects; the list must not be
     * null.
     */
    public static List<PartnerCert> getVerifySignaturePartnerCerts(List<PartnerCert> partnerCerts) {
        final Timestamp now = Timestamp.from(Instant.now());

        List<PartnerCert> filteredAndSorted = new ArrayList<>();

        filteredAndSorted.addAll(getPartnerCertsWithToUseFromDateBeforeNow(partnerCerts, partnerCert -> !partnerCert.isPrivateKey(), now));
        filteredAndSorted.addAll(getPartnerCertsWithToUseFromDateAfterNow(partnerCerts, partnerCert -> !partnerCert.isPrivateKey(), now));
        filteredAndSorted.addAll(getPartnerCertsWithoutToUseFromDate(partnerCerts, partnerCert -> !partnerCert.isPrivateKey()));

        return filteredAndSorted;
    }

    public static List<String> getDecryptionCertificateAliases(Partner partner) {
        if (partner == null) {
            return new ArrayList<>();
        }

        return getDecryptionCertificateAliases(partner.getPartnerCerts());
    }

    /**
     * Same three-group order, but over private-key certs.
     */
    private static List<String> getDecryptionCertificateAliases(List<PartnerCert> partnerCerts) {
        final Timestamp now = Timestamp.from(Instant.now());

        List<String> filteredAndSorted = new ArrayList<>();

        filteredAndSorted.addAll(getWithToUseFromDateBeforeNow(partnerCerts, PartnerCert::isPrivateKey, now));
        filteredAndSorted.addAll(getWithToUseFromDateAfterNow(partnerCerts, PartnerCert::isPrivateKey, now));
        filteredAndSorted.addAll(getWithoutToUseFromDate(partnerCerts, PartnerCert::isPrivateKey));

        return filteredAndSorted;
    }



    /**
     * A null partner yields only the global defaults.
     */
    public static List<PartnerCert> getDecryptionPartnerCerts(Partner partner) {
        return getDecryptionPartnerCerts(partner == null ? Collections.emptyList() : partner.getPartnerCerts());
    }

    /**
     * Private-key certs in the three-group order, with the global defaults appended last.
     * Decrypter tries them in this order. Nothing is removed when a partner cert has the same
     * alias as a global default.
     */
    public static List<PartnerCert> getDecryptionPartnerCerts(List<PartnerCert> partnerCerts) {
        final Timestamp now = Timestamp.from(Instant.now());

        List<PartnerCert> filteredAndSorted = new ArrayList<>();

        filteredAndSorted.addAll(getPartnerCertsWithToUseFromDateBeforeNow(partnerCerts, PartnerCert::isPrivateKey, now));
        filteredAndSorted.addAll(getPartnerCertsWithToUseFromDateAfterNow(partnerCerts, PartnerCert::isPrivateKey, now));
        filteredAndSorted.addAll(getPartnerCertsWithoutToUseFromDate(partnerCerts, PartnerCert::isPrivateKey));

        // Appended after the partner's own certs, so partner keys are tried first.
        filteredAndSorted.addAll(getGlobalDefaultPartnerCerts());

        return filteredAndSorted;
    }

    /**
     * Here a toUseFrom equal to now counts as in effect (<= 0), whereas the single-choice lookups
     * require strictly before. Sorting by age in milliseconds, ascending, puts the most recent
     * first.
     */
    private static List<String> getWithToUseFromDateBeforeNow(List<PartnerCert> partnerCerts, Predicate<PartnerCert> filter, Timestamp now) {
        return partnerCerts.stream()
                .filter(filter)
                .filter(partnerCert -> partnerCert.getToUseFrom() != null)
                .filter(partnerCert -> partnerCert.getToUseFrom().compareTo(now) <= 0)
                .sorted(Comparator.comparing(partnerCert -> now.getTime() - partnerCert.getToUseFrom().getTime()))
                .map(PartnerCert::getKeyAlias)
                .toList();
    }

    /**
     * Same filter and order as getWithToUseFromDateBeforeNow, but keeps the PartnerCert objects.
     */
    private static List<PartnerCert> getPartnerCertsWithToUseFromDateBeforeNow(List<PartnerCert> partnerCerts, Predicate<PartnerCert> filter, Timestamp now) {
        return partnerCerts.stream()
                .filter(filter)
                .filter(partnerCert -> partnerCert.getToUseFrom() != null)
                .filter(partnerCert -> partnerCert.getToUseFrom().compareTo(now) <= 0)
                .sorted(Comparator.comparing(partnerCert -> now.getTime() - partnerCert.getToUseFrom().getTime()))
                .toList();
    }

    /**
     * Strictly after now, sorted by milliseconds until activation, so the soonest comes first.
     */
    private static List<String> getWithToUseFromDateAfterNow(List<PartnerCert> partnerCerts, Predicate<PartnerCert> filter, Timestamp now) {
        return partnerCerts.stream()
                .filter(filter)
                .filter(partnerCert -> partnerCert.getToUseFrom() != null)
                .filter(partnerCert -> partnerCert.getToUseFrom().compareTo(now) > 0)
                .sorted(Comparator.comparing(partnerCert -> partnerCert.getToUseFrom().getTime() - now.getTime()))
                .map(PartnerCert::getKeyAlias)
                .toList();
    }

    /**
     * Same filter and order as getWithToUseFromDateAfterNow, but keeps the PartnerCert objects.
     */
    private static List<PartnerCert> getPartnerCertsWithToUseFromDateAfterNow(List<PartnerCert> partnerCerts, Predicate<PartnerCert> filter, Timestamp now) {
        return partnerCerts.stream()
                .filter(filter)
                .filter(partnerCert -> partnerCert.getToUseFrom() != null)
                .filter(partnerCert -> partnerCert.getToUseFrom().compareTo(now) > 0)
                .sorted(Comparator.comparing(partnerCert -> partnerCert.getToUseFrom().getTime() - now.getTime()))
                .toList();
    }

    /**
     * Undated certs keep the order of the input list.
     */
    private static List<String> getWithoutToUseFromDate(List<PartnerCert> partnerCerts, Predicate<PartnerCert> filter) {
        return partnerCerts.stream()
                .filter(filter)
                .filter(partnerCert -> partnerCert.getToUseFrom() == null)
                .map(PartnerCert::getKeyAlias)
                .toList();
    }

    /**
     * Same as getWithoutToUseFromDate, but keeps the PartnerCert objects.
     */
    private static List<PartnerCert> getPartnerCertsWithoutToUseFromDate(List<PartnerCert> partnerCerts, Predicate<PartnerCert> filter) {
        return partnerCerts.stream()
                .filter(filter)
                .filter(partnerCert -> partnerCert.getToUseFrom() == null)
                .toList();
    }
}
